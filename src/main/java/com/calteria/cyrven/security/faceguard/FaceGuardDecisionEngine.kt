/*
 * Turns per-frame similarity scores into an owner or stranger decision over a sliding window of
 * the last nine frames. Each add call updates the window, the streak counters and the running
 * best, then returns a Snapshot. reset clears all state, and add calls it itself on an invalid
 * score.
 */
package com.calteria.cyrven.security.faceguard

import java.util.ArrayDeque

internal class FaceGuardDecisionEngine(private val acceptThreshold: Float) {
    init {
        require(acceptThreshold in 0.75f..0.9f)
    }

    /**
     * Derived from the accept threshold by FaceGuardIdentityEngine.
     */
    private val rejectThreshold = FaceGuardIdentityEngine.rejectThreshold(acceptThreshold)
    private val scores = ArrayDeque<Float>()
    private val strangerEvidence = ArrayDeque<Boolean>()
    private var totalUsableFrames = 0
    private var bestSimilarity = -1f
    private var consecutiveOwner = 0
    private var consecutiveLow = 0

    enum class Decision { WAITING, OWNER_CANDIDATE, STRANGER }

    data class Snapshot(
        val decision: Decision,
        val strongVotes: Int,
        val softVotes: Int,
        val lowVotes: Int,
        val usableFrames: Int,
        val bestSimilarity: Float
    )

    fun add(similarity: Float, strangerEligible: Boolean = true): Snapshot {
        /**
         * A NaN or out-of-range score discards all accumulated evidence and returns an empty
         * WAITING snapshot.
         */
        if (!similarity.isFinite() || similarity !in -1f..1f) {
            reset()
            return Snapshot(Decision.WAITING, 0, 0, 0, 0, -1f)
        }
        /**
         * Counts every valid frame since the last reset, not only those still in the window.
         */
        totalUsableFrames++
        bestSimilarity = maxOf(bestSimilarity, similarity)
        scores.addLast(similarity)
        strangerEvidence.addLast(strangerEligible)
        // Keep a sliding window of the most recent scores.
        while (scores.size > 9) {
            scores.removeFirst()
            strangerEvidence.removeFirst()
        }
        consecutiveOwner = if (similarity >= acceptThreshold) consecutiveOwner + 1 else 0
        /**
         * A frame that is not eligible as stranger evidence breaks the low streak, even if its
         * score is low.
         */
        consecutiveLow = if (strangerEligible && similarity <= rejectThreshold) consecutiveLow + 1 else 0

        val strong = scores.count { it >= acceptThreshold }
        val low = scores.zip(strangerEvidence).count { (score, eligible) -> eligible && score <= rejectThreshold }
        /**
         * With a full window of nine, an owner needs at least seven scores at or above the
         * threshold, the last four in a row, and no eligible low score anywhere in the window.
         */
        val owner = scores.size >= 7 &&
            strong >= 7 &&
            consecutiveOwner >= 4 &&
            low == 0
        /**
         * A stranger needs six eligible low scores in the window and a five-frame low streak; this
         * check takes precedence over the owner check.
         */
        val stranger = scores.size >= 7 &&
            low >= 6 &&
            consecutiveLow >= 5
        val decision = when {
            stranger -> Decision.STRANGER
            owner -> Decision.OWNER_CANDIDATE
            else -> Decision.WAITING
        }
        return Snapshot(decision, strong, strong, low, totalUsableFrames, bestSimilarity)
    }

    fun reset() {
        scores.clear()
        strangerEvidence.clear()
        totalUsableFrames = 0
        bestSimilarity = -1f
        consecutiveOwner = 0
        consecutiveLow = 0
    }
}
