package com.calteria.cyrven.security.apk

/**
 * Maps progress within a stage onto its start–end slice of the overall bar, and child spans nest
 * sub-slices. For example, span 0.2–0.6 with fraction 0.5 emits 0.4, and a zero total emits
 * nothing.
 */
class ScanProgressSpanV26 internal constructor(
    private val owner: AntivixProgressV26,
    private val start: Double,
    private val end: Double,
    private val stage: String,
) {
    fun fraction(value: Double) {
        owner.emit(start + (end - start) * value.coerceIn(0.0, 1.0), stage)
    }

    fun update(done: Long, total: Long) {
        if (total > 0) fraction(done.toDouble() / total)
    }

    fun child(from: Double, to: Double, label: String): ScanProgressSpanV26 {
        return owner.span(
            start + (end - start) * from,
            start + (end - start) * to,
            label,
        )
    }
}
