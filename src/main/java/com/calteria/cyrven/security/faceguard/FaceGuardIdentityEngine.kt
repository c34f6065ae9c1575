/*
 * Builds a face identity matcher from a stored enrollment template and scores probe descriptors
 * against it. The constructor validates the template's dimension, sample count, descriptor
 * version, threshold and, for version 360 and above, the recorded poses, then keeps private copies
 * of the embeddings. compare returns the best score over all references, and the threshold
 * properties are all derived from the template threshold. The companion checks that a new set of
 * enrollment samples is mutually consistent before issuing the fixed calibration floor as a
 * threshold.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.abs

class FaceGuardIdentityEngine(private val template: FaceGuardStore.FaceGuardTemplate) {
    private val references: List<FloatArray>

    init {
        require(template.embeddingDimension == 5664)
        require(template.embeddings.size in MIN_SAMPLES..MAX_SAMPLES)
        require(template.embeddings.all { it.size == 5664 })
        // From version 360, at least 9 samples are required, with one finite yaw and pitch per
        // sample, each within ±30 degrees.
        if (template.descriptorVersion >= 360) {
            require(
                template.embeddings.size >= STABLE_SAMPLES && template.poseYaws.size == template.embeddings.size &&
                    template.posePitches.size == template.embeddings.size
                    && template.poseYaws.all { it.isFinite() && it in -MAX_SUCCESSFUL_YAW_DEGREES..MAX_SUCCESSFUL_YAW_DEGREES } &&
                    template.posePitches.all { it.isFinite() && it in -MAX_SUCCESSFUL_PITCH_DEGREES..MAX_SUCCESSFUL_PITCH_DEGREES }
            )
        }
        // Copies each array so that later writes to the template's embeddings cannot change the
        // stored references.
        references = template.embeddings.map(FloatArray::copyOf)
        require(references.all(FaceGuardLocalFeatures::valid))
        // Supported descriptor versions
        require(template.descriptorVersion in setOf(162, 170, 360))
        // Version 162 must carry exactly 0.75; versions 170 and 360 need a threshold from 0.83 to
        // 0.90.
        if (template.descriptorVersion == 162) {
            require(template.threshold == LEGACY_THRESHOLD)
        } else require(template.threshold in CURRENT_CALIBRATION_FLOOR..MAX_ACCEPT_THRESHOLD)
    }

    val acceptThreshold: Float get() = template.threshold
    val descriptorVersion: Int get() = template.descriptorVersion
    val softThreshold: Float get() = acceptThreshold
    /**
     * For example, an accept threshold of 0.85 gives a reject threshold of 0.77.
     */
    val rejectThreshold: Float get() = Companion.rejectThreshold(acceptThreshold)
    val livenessGuardThreshold: Float get() = acceptThreshold
    val hardRejectThreshold: Float get() = rejectThreshold

    fun compare(probe: FloatArray): Float {
        require(FaceGuardLocalFeatures.valid(probe))
        // Version 162 descriptors are compared starting at this offset
        val section =
            if (descriptorVersion == 162) 2832 else
                0
        // Takes the highest score over all references, so one close enrollment sample is enough;
        // version 360 and above uses the current score, and older versions use compareValidated
        // from the section offset.
        return references.maxOf { if (descriptorVersion >= 360) FaceGuardLocalFeatures.currentScoreValidated(probe, it) else FaceGuardLocalFeatures.compareValidated(probe, it, section).score }
    }

    /**
     * Returns false for non-finite angles or for yaw beyond 24 or pitch beyond 18 degrees. From
     * version 360, some enrolled pose must also lie within 10 degrees of yaw and 12 of pitch; for
     * example, enrolled (5, 0) covers a probe at (14, -10).
     */
    fun strangerPoseCovered(yaw: Float, pitch: Float): Boolean {
        if (!yaw.isFinite() || !pitch.isFinite() || abs(yaw) > STRANGER_YAW_DEGREES || abs(pitch) > STRANGER_PITCH_DEGREES) return false
        return descriptorVersion < 360 || template.poseYaws.indices.any { index -> abs(template.poseYaws[index] - yaw) <= CURRENT_POSE_YAW_WINDOW_DEGREES && abs(template.posePitches[index] - pitch) <= CURRENT_POSE_PITCH_WINDOW_DEGREES }
    }

    companion object {
        private const val MIN_SAMPLES = 6
        private const val STABLE_SAMPLES = 9
        private const val MAX_SAMPLES = 12
        const val MIN_ACCEPT_THRESHOLD = 0.75f
        const val MAX_ACCEPT_THRESHOLD = 0.90f
        private const val LEGACY_THRESHOLD = 0.75f

        fun softThreshold(acceptThreshold: Float) = acceptThreshold
        fun rejectThreshold(acceptThreshold: Float) = acceptThreshold - FINAL_REJECT_GAP
        private const val MAX_SUCCESSFUL_YAW_DEGREES = 30f
        private const val MAX_SUCCESSFUL_PITCH_DEGREES = 30f
        private const val STRANGER_YAW_DEGREES = 24f
        private const val STRANGER_PITCH_DEGREES = 18f
        private const val CURRENT_POSE_YAW_WINDOW_DEGREES = 10f
        private const val CURRENT_POSE_PITCH_WINDOW_DEGREES = 12f
        private const val FINAL_REJECT_GAP = 0.08f

        fun calibratedThreshold(samples: List<FloatArray>, version: Int = 360): Float {
            val calibrationFloor = CURRENT_CALIBRATION_FLOOR
            require(samples.size in MIN_SAMPLES..MAX_SAMPLES && samples.all(FaceGuardLocalFeatures::valid))
            // Fills a symmetric matrix from the lower triangle only; the diagonal stays 0, so a
            // sample never matches itself.
            val scores = Array(samples.size) { FloatArray(samples.size) }
            for (left in samples.indices) for (right in 0 until left) {
                val score = if (version >= 360) FaceGuardLocalFeatures.currentScore(samples[left], samples[right]) else FaceGuardLocalFeatures.compare(samples[left], samples[right]).score
                scores[left][right] = score; scores[right][left] = score
            }
            // Each sample's best match with another sample must reach 0.83. Two tight groups that
            // never match each other still pass this check, so the reachability pass below is
            // needed.
            require(samples.indices.all { index -> samples.indices.filter { it != index }.maxOf { scores[index][it] } >= calibrationFloor }) { "Yüz kayıtları tutarsız. Yüzünüzü net biçimde yeniden kaydedin." }
            // Every sample must be reachable from the first through pairs that meet the floor
            val connected = BooleanArray(samples.size).also { it[0] = true }
            var changed: Boolean
            // Repeats until a pass adds nothing, so a chain such as 0–1–2 connects even when 0 and
            // 2 never match directly.
            do {
                changed = false
                for (index in samples.indices) if (!connected[index] && samples.indices.any { connected[it] && scores[index][it] >= calibrationFloor }) {
                    connected[index] = true
                    changed = true
                }
            } while (changed)
            require(connected.all { it }) { "Kayıt açılarındaki yüz özellikleri aynı kimlikle eşleşmedi." }
            // Returns the fixed floor whatever the scores are; failed checks throw instead.
            return calibrationFloor
        }
        private const val CURRENT_CALIBRATION_FLOOR = 0.83f
    }
}
