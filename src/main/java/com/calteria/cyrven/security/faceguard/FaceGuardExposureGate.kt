/*
 * Decides whether a frame's exposure is usable. A change in lighting generation restarts a settle
 * timer and the brightness stability count. Unassisted frames need only valid, in-range readings.
 * Assisted frames also need brightness of at least 40, a clipped-dark fraction of at most 0.25,
 * 300 elapsed since the change and three consecutive stable readings.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.abs
import kotlin.math.max

internal class FaceGuardExposureGate {
    private var changedAt = 0L
    /**
     * Starting at -1 makes the first call count as a lighting change, unless it passes -1.
     */
    private var generation = -1
    private var previousBrightness: Float? = null
    private var stable = 0

    fun allow(
        now: Long,
        lightingGeneration: Int,
        assisted: Boolean,
        brightness: Float,
        clippedDarkFraction: Float,
        acceptable: Boolean,
    ): Boolean {
        if (lightingGeneration != generation) { generation = lightingGeneration; changedAt = now; resetStability() }
        if (!acceptable || !brightness.isFinite() || !clippedDarkFraction.isFinite() || brightness !in 0f..255f || clippedDarkFraction !in 0f..1f || (assisted && (brightness < 40f || clippedDarkFraction > 0.25f))) { resetStability(); return false }
        if (!assisted) return true
        val previous = previousBrightness
        // The tolerance is max(7, 10%). A previous value of 100 allows a difference of 10, while
        // 50 allows 7.
        stable = if (previous != null && abs(previous - brightness) <= max(7f, previous * 0.10f)) stable + 1 else 1
        previousBrightness = brightness
        // For example, after a change at 1000, stable frames at 1100, 1200 and 1300 make the frame
        // at 1300 the first allowed.
        return now - changedAt >= 300L && stable >= 3
    }

    fun resetStability() { previousBrightness = null; stable = 0 }
}
