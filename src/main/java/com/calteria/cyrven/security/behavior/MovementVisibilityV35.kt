/*
 * Rebuilds, from a stream of usage events, which packages had a resumed activity while the screen
 * was interactive, and answers whether one package stayed visible across an interval. Each event()
 * or complete() call appends a timestamped frame, and complete() also sets the time up to which
 * frames can be trusted. Call reset() before replaying a new stream.
 */
package com.calteria.cyrven.security.behavior

class MovementVisibilityV35 {
    private data class Frame(val time: Long, val known: Boolean, val packages: Set<String>)

    private val frames = mutableListOf<Frame>()
    private val activities = linkedSetOf<String>()
    private var interactive = true
    private var known = false
    private var through = 0L

    fun reset() {
        frames.clear(); activities.clear(); interactive = true; known = false; through = 0L
    }

    // Type values follow UsageEvents.Event: activity resumed/paused/stopped, screen
    // interactive/non-interactive, device shutdown/startup.
    fun event(time: Long, type: Int, pkg: String?, activity: String?, modern: Boolean) {
        // Keying by package and activity keeps two activities of one package apart, and frame()
        // strips the key back to the package.
        val key = "${pkg.orEmpty()}/${activity.orEmpty()}"
        when (type) {
            1 -> { activities.add(key); known = true; interactive = true }
            // In modern mode a pause is ignored and only a stop closes the activity.
            2 -> if (!modern) { activities.remove(key); known = true }
            23 -> { activities.remove(key); known = true }
            26, 27 -> { activities.clear(); known = false }
            16 -> { interactive = false; known = true }
            // Returning to interactive leaves the state unknown until a later resume marks it
            // known.
            15 -> { interactive = true; known = false }
            else -> return
        }
        frame(time)
    }

    fun complete(now: Long, screenInteractive: Boolean) {
        if (!screenInteractive) { interactive = false; known = true } else if (!interactive) {
            interactive = true; known = false
        }
        frame(now); through = now
        val cutoff = now - 120_000L
        // This keeps the newest frame at or before the cutoff as a starting point: with now 300000
        // and frames at 100000, 170000 and 200000, only 100000 is dropped.
        while (frames.size > 1 && frames[1].time < cutoff) frames.removeAt(0)
    }

    fun classify(pkg: String, first: Long, last: Long): VisibilityV35 {
        // Intervals ending after the last complete() call, or reversed intervals, are unknown.
        if (last > through || first > last) return VisibilityV35.UNKNOWN
        val start = frames.lastOrNull { it.time <= first } ?: return VisibilityV35.UNKNOWN
        if (!start.known) return VisibilityV35.UNKNOWN
        val visible = pkg in start.packages
        // An unknown frame or a change in the package's presence within (first, last] makes the
        // result UNKNOWN.
        val ambiguous = frames.any { it.time > first && it.time <= last && (!it.known || (pkg in it.packages) != visible) }
        return if (ambiguous) VisibilityV35.UNKNOWN else if (visible) VisibilityV35.VISIBLE else VisibilityV35.NOT_VISIBLE
    }

    val available get() = frames.lastOrNull()?.known == true

    private fun frame(time: Long) {
        // While the screen is non-interactive, no package counts as visible.
        val packages = if (interactive) activities.map { it.substringBefore('/') }.toSet() else emptySet()
        frames.add(Frame(time, known, packages))
    }
}
