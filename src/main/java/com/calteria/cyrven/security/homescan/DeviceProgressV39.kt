package com.calteria.cyrven.security.homescan

import kotlin.math.max

/** Monotonic progress from completed items and the active item's fraction, kept below 1. */
class DeviceProgressV39(private val total: Int) {
    private var last = 0f
    fun fraction(completed: Int, activeFraction: Double = 0.0): Float {
        // For example, total 4, completed 2 and active 0.5 gives 0.625; a NaN fraction counts as
        // 0.
        val raw = if (total <= 0) 0f else ((completed.coerceIn(0, total) +
            (activeFraction.takeIf { it.isFinite() }?.coerceIn(0.0, total.toDouble().coerceAtLeast(0.0)) ?: 0.0))
            / total).toFloat().coerceIn(0f, 0.99f)
        // The value never decreases between calls.
        last = max(last, raw); return last
    }
}
