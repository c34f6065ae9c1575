/*
 * Keeps the previous sample and returns the span since it only when the two consecutive samples
 * look continuous.
 */
package com.calteria.cyrven.security.behavior

class MovementHeartbeatV35 {
    private var wall = 0L
    private var elapsed = 0L
    private var on = false
    private var epoch = -1

    fun advance(now: Long, uptime: Long, active: Boolean, generation: Int): Pair<Long, Long>? {
        val elapsedGap = uptime - elapsed
        // The first call always yields null because wall is still 0. For example, with 10,000
        // uptime ms elapsed, a wall move of 11,500 ms passes (gap 1,500 < 2,000), but a move of
        // 13,000 ms fails.
        val value = if (on && active && epoch == generation && wall > 0 && elapsedGap in 1..30_000 && kotlin.math.abs(now - wall - elapsedGap) < 2_000) wall to now else null
        wall = now
        elapsed = uptime
        on = active
        epoch = generation
        return value
    }
}
