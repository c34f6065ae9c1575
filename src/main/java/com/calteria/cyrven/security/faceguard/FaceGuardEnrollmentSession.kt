/*
 * Collects face descriptors for enrollment into three pose groups of PER_POSE samples each, which
 * samples lists centre first, then negative side, then positive side. add checks the input,
 * enforces a minimum gap in at between captures and then takes one of two paths. Centre captures
 * build up a small candidate buffer until some three of them all score at least 0.83 against each
 * other, and the best such triple is stored at once. Side captures are accepted only after the
 * centre group is full, must match existing samples and must show yaw spread. Descriptors are
 * stored as copies and are zero-filled when dropped or cleared.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.abs
import kotlin.math.max

internal class FaceGuardEnrollmentSession {
    enum class Pose { CENTER, NEGATIVE_SIDE, POSITIVE_SIDE }
    enum class Result { ACCEPTED, COMPLETE, NEED_VARIATION, OUTLIER, FULL }

    data class Sample(
        val descriptor: FloatArray,
        val yaw: Float,
        val pitch: Float,
        val quality: Float,
        val at: Long,
    )

    /**
     * The LinkedHashMap keeps Pose declaration order, so samples and nextPose go centre, then
     * negative side, then positive side.
     */
    private val groups = Pose.entries.associateWithTo(LinkedHashMap()) { mutableListOf<Sample>() }

    val samples: List<Sample>
        get() = buildList { Pose.entries.forEach { addAll(groups.getValue(it)) } }

    fun count(pose: Pose): Int = groups.getValue(pose).size

    fun needs(pose: Pose): Boolean = count(pose) < PER_POSE

    /**
     * This is true only when every group holds exactly PER_POSE samples.
     */
    fun complete(): Boolean = groups.values.all { it.size == PER_POSE }

    fun nextPose(): Pose? {
        return Pose.entries.firstOrNull { needs(it) }
    }

    fun add(
        pose: Pose,
        descriptor: FloatArray,
        yaw: Float,
        pitch: Float,
        quality: Float,
        at: Long,
    ): Result {
        require(FaceGuardLocalFeatures.valid(descriptor))
        // The yaw must fall in the bucket of the requested pose, and the pitch must be within 30
        // either way.
        require(FaceGuardCapturePolicy.bucket(yaw) == pose && pitch.isFinite() && abs(pitch) <= 30f)
        require(quality.isFinite() && quality in 0f..1f && at >= 0L)
        val group = groups.getValue(pose)
        // A full group returns FULL before any timing check, so extra captures for that pose never
        // change state.
        if (!needs(pose)) return Result.FULL
        val previous = samples.maxOfOrNull { it.at }
        // For example, if the newest stored sample has at 1000, a capture at 1150 is rejected and
        // one at 1180 passes.
        if (previous != null && at - previous < 180L) return Result.NEED_VARIATION

        if (pose == Pose.CENTER && group.size < PER_POSE) {
            val last = centerCandidates.lastOrNull()
            if (last != null && at - last.at < 180L) return Result.NEED_VARIATION
            centerCandidates += Sample(descriptor.copyOf(), yaw, pitch, quality, at)
            // The buffer holds at most 7 candidates, which gives up to 35 triples. The oldest
            // candidate is dropped and its descriptor zeroed.
            while (centerCandidates.size > PER_POSE * 2 + 1) centerCandidates.removeAt(0).descriptor.fill(0f)
            // Pick the highest-quality triple of candidates that all match each other.
            val candidate = centerCandidates.indices.flatMap { first ->
                (first + 1 until centerCandidates.size).flatMap { second ->
                    (second + 1 until centerCandidates.size).map { third ->
                        listOf(centerCandidates[first], centerCandidates[second], centerCandidates[third])
                    }
                }
            }.filter { triple ->
                FaceGuardLocalFeatures.currentScore(triple[0].descriptor, triple[1].descriptor) >= 0.83f && FaceGuardLocalFeatures.currentScore(triple[0].descriptor, triple[2].descriptor) >= 0.83f && FaceGuardLocalFeatures.currentScore(triple[1].descriptor, triple[2].descriptor) >= 0.83f
            }.maxByOrNull { triple -> triple.sumOf { it.quality.toDouble() } }
            // The candidate stays buffered, so later captures can still complete a matching triple
            // with it.
            if (candidate == null) return Result.NEED_VARIATION
            // The centre group goes from 0 to 3 samples in one call. Because side poses wait for a
            // full centre group, ACCEPTED is correct here.
            group += candidate.map { Sample(it.descriptor.copyOf(), it.yaw, it.pitch, it.quality, it.at) }
            centerCandidates.forEach { it.descriptor.fill(0f) }
            centerCandidates.clear()
            return Result.ACCEPTED
        }
        // A side capture is rejected while every stored sample in its group lies within 3 of the
        // new yaw.
        if (pose != Pose.CENTER && group.isNotEmpty() && group.all { abs(it.yaw - yaw) < 3f }) return Result.NEED_VARIATION

        val center = groups.getValue(Pose.CENTER)
        if (pose != Pose.CENTER && center.size < PER_POSE) return Result.NEED_VARIATION
        val allExisting = samples
        if (allExisting.isNotEmpty()) {
            val successfulMediumMatches = allExisting.map {
                FaceGuardLocalFeatures.currentScore(it.descriptor, descriptor)
            }.count { it >= 0.83f }
            // With the three centre samples stored, a capture must score at least 0.83 against two
            // of them. Scores of 0.9, 0.8 and 0.85 give 2 matches and pass.
            if (successfulMediumMatches < minOf(2, allExisting.size)) return Result.OUTLIER
        }
        // The third side sample is refused unless this capture or an earlier one in the group
        // reaches an absolute yaw of 16.
        if (group.size == PER_POSE - 1 && pose != Pose.CENTER &&
            max(abs(yaw), group.maxOf { abs(it.yaw) }) < 16f
        ) return Result.NEED_VARIATION
        group += Sample(descriptor.copyOf(), yaw, pitch, quality, at)
        return if (complete()) Result.COMPLETE else Result.ACCEPTED
    }

    /**
     * This buffer holds recent centre captures between calls until a matching triple is found.
     */
    private val centerCandidates = mutableListOf<Sample>()

    /**
     * This drops buffered centre candidates without touching stored groups.
     */
    fun newTrack() { centerCandidates.forEach { it.descriptor.fill(0f) }; centerCandidates.clear() }

    fun reset() {
        groups.values.forEach { group -> group.forEach { it.descriptor.fill(0f) }; group.clear() }
        centerCandidates.forEach { it.descriptor.fill(0f) }
        centerCandidates.clear()
    }

    /**
     * TOTAL equals three poses times PER_POSE.
     */
    companion object { const val PER_POSE: Int = 3; const val TOTAL: Int = 9 }
}
