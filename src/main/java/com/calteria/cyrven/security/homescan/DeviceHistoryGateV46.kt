/*
 * Lets only one history load run at a time, and tells the caller finishing a load whether a
 * publish happened in the meantime.
 */
package com.calteria.cyrven.security.homescan

class DeviceHistoryGateV46 {
    private var loaded = false
    private var loading: Ticket? = null
    private var next = 0L
    private var revision = 0L
    data class Ticket(val id: Long, val revision: Long)
    @Synchronized fun begin(): Ticket? {
        if (loaded || loading != null) return null
        next += 1L
        val ticket = Ticket(next, revision)
        loading = ticket
        return ticket
    }
    @Synchronized fun finish(ticket: Ticket, success: Boolean): Boolean {
        if (loading != ticket) return false
        loading = null
        if (success) loaded = true
        // Example: begin gives Ticket(1, 0), and published then raises revision to 1. finish
        // therefore returns false, so that load's data is older than what was published.
        return ticket.revision == revision
    }
    @Synchronized fun published() {
        revision += 1L
        loaded = true
    }
}
