/*
 * Sums the milliseconds where expected and observed visibility match, clipped to fifteen minutes
 * from start. Because through only moves forward, overlapping time is counted once, so add()
 * should be called in time order.
 */
package com.calteria.cyrven.security.behavior

import kotlin.math.max
import kotlin.math.min

class MovementWindowCoverageV51(private val start: Long) {
    private var through = start
    var milliseconds = 0L
        private set

    fun add(first: Long, last: Long, expected: VisibilityV35, observed: VisibilityV35) {
        val f = max(first, max(start, through))
        val l = min(last, start + 15 * 60_000L)
        if (l <= f) return
        if (expected == observed) milliseconds = (milliseconds + l - f).coerceAtMost(15 * 60_000L)
        through = l
    }
}
