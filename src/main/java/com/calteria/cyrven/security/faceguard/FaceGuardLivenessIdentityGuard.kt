package com.calteria.cyrven.security.faceguard

import kotlin.math.min

/**
 * Turns per-frame match scores into streaks: three consecutive reject-level scores reject, and
 * completion needs three consecutive accepts plus passed liveness.
 */
internal class FaceGuardLivenessIdentityGuard(
    private val acceptThreshold: Float,
    private val rejectThreshold: Float,
) {
    enum class Result { MATCHED, RESTART_CHALLENGE, REJECT }

    private var ownerStreak = 0
    private var lowStreak = 0

    init {
        // Accept must lie in 0.75..0.9 with reject strictly below it.
        require(acceptThreshold in 0.75f..0.9f && rejectThreshold.isFinite() && rejectThreshold < acceptThreshold)
    }

    fun observe(score: Float): Result {
        // Non-finite or out-of-range scores clear both streaks.
        if (!score.isFinite() || score !in -1f..1f) {
            reset()
            return Result.RESTART_CHALLENGE
        }
        if (score >= acceptThreshold) {
            ownerStreak = min(6, ownerStreak + 1)
            lowStreak = 0
            return Result.MATCHED
        }

        ownerStreak = 0
        // A score between the thresholds clears the low streak.
        lowStreak = if (score <= rejectThreshold) lowStreak + 1 else 0
        return if (lowStreak >= 3) Result.REJECT else Result.RESTART_CHALLENGE
    }

    fun canComplete(livenessPassed: Boolean): Boolean = livenessPassed && ownerStreak >= 3

    fun reset() {
        ownerStreak = 0
        lowStreak = 0
    }
}
