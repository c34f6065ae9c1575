/*
 * Keeps a generation counter and a running flag under one lock, so each run gets its own ticket.
 * reserve returns null while a run is active, and finish and canHydrate accept only the current
 * ticket.
 */
package com.calteria.cyrven.security.homescan

internal class DeviceSessionV39 {
    private var generation = 0L
    private var running = false

    @Synchronized fun reserve(): Long? {
        if (running) return null
        generation += 1
        running = true
        return generation
    }

    @Synchronized fun accepts(ticket: Long): Boolean = running && generation == ticket
    @Synchronized fun finish(ticket: Long): Boolean {
        if (!accepts(ticket)) return false
        running = false
        return true
    }

    /**
     * Bumping the generation cancels every ticket already handed out, whether or not a run is
     * active.
     */
    @Synchronized fun pause(): Long {
        generation += 1
        running = false
        return generation
    }

    @Synchronized fun current(): Long = generation
    @Synchronized fun active(): Boolean = running
    @Synchronized fun canHydrate(ticket: Long): Boolean = !running && ticket == generation
}
