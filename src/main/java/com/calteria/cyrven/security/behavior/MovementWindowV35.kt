/*
 * Holds one app's traffic totals for a time window, checks whether the window is complete, and
 * tells whether two windows can be compared.
 */
package com.calteria.cyrven.security.behavior

data class MovementWindowV35(
    val id: String,
    val app: MovementAppV35,
    val start: Long,
    val end: Long,
    val day: String,
    val transport: String,
    val visibility: VisibilityV35,
    val upload: Long,
    val download: Long,
    val connections: Long,
    val hosts: Set<String>,
    val coveredMs: Long,
    val coverageVersion: Int = 51,
) {
    /**
     * The span must be exactly 15 minutes (900,000 ms) and coverage must fall within 720,000 to
     * 900,000 ms inclusive, so coveredMs 700,000 fails.
     */
    val complete get() =
        coverageVersion >= 51 &&
            end - start == 15 * 60_000L &&
            coveredMs in 12 * 60_000L..15 * 60_000L

    fun comparable(other: MovementWindowV35) =
        app.identity == other.app.identity &&
            app.version == other.app.version &&
            transport == other.transport &&
            visibility == other.visibility
}
