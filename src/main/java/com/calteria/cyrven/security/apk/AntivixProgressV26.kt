/*
 * Turns stage values into percentages for an optional observer, keeping them non-decreasing and
 * below 100 until finish sends 100 once and silences later emits.
 */
package com.calteria.cyrven.security.apk

import kotlin.math.max

/** Reports scan progress as a non-decreasing percentage, throttling repeated updates. */
internal class AntivixProgressV26(
    private val observer: ((ApkScanProgressV26) -> Unit)?,
) {
    /**
     * Starting at -1 lets a first emit of 0 be reported.
     */
    private var percent = -1
    private var stage = ""
    private var finished = false
    private var lastUpdate = 0L
    fun span(start: Double, end: Double, label: String) = ScanProgressSpanV26(this, start, end, label)
    fun emit(value: Double, label: String) {
        if (observer == null || finished || !value.isFinite()) return
        // For example, after 50, a value of 30.9 still reports 50, and 150 is capped at 99,
        // leaving 100 to finish.
        val next = max(percent, value.toInt().coerceIn(0, 99))
        if (next == percent && label == stage) return
        val now = System.nanoTime()
        // A repeated report at the same percent is held back until 200 ms (200_000_000 ns) have
        // passed since the last one.
        if (next == percent && now - lastUpdate < 200_000_000L) return
        percent = next
        stage = label
        lastUpdate = now
        observer.invoke(ApkScanProgressV26(percent, label))
    }
    fun finish() {
        if (finished) return
        finished = true
        observer?.invoke(ApkScanProgressV26(100, "Tarama tamamlandı"))
    }
}
