/*
 * Represents a timed pause with both a wall-clock deadline and an elapsed-time deadline, tagged
 * with a boot number. Within the same boot the elapsed deadline decides the remaining time, and
 * after a reboot the wall-clock deadline does.
 */
package com.calteria.cyrven.security.network

import org.json.JSONObject

data class NetworkPauseV48(
    val wallUntil: Long,
    val elapsedUntil: Long,
    val boot: Int
) {
    /**
     * Example: with elapsedUntil 301,000 in the same boot, elapsed 61,000 leaves 240,000; past
     * deadlines give 0 and results never exceed one hour.
     */
    fun remaining(wall: Long, elapsed: Long, currentBoot: Int): Long =
        (if (boot == currentBoot) elapsedUntil - elapsed else wallUntil - wall)
            .coerceIn(0L, MAX_MILLIS)

    fun json() = JSONObject().put("wall", wallUntil).put("elapsed", elapsedUntil)
        .put("boot", boot).toString()

    companion object {
        const val MAX_MILLIS = 60L * 60L * 1000L

        fun create(
            minutes: Int,
            wall: Long,
            elapsed: Long,
            boot: Int
        ): NetworkPauseV48 {
            // Only 5, 15 or 60 minutes are accepted; other values throw IllegalArgumentException.
            require(minutes in setOf(5, 15, 60))
            val duration = minutes * 60_000L
            return NetworkPauseV48(
                wallUntil = wall + duration,
                elapsedUntil = elapsed + duration,
                boot = boot
            )
        }

        // Returns null for null, malformed or incomplete JSON instead of throwing.
        fun parse(value: String?) = runCatching {
            JSONObject(value.orEmpty()).let {
                NetworkPauseV48(
                    wallUntil = it.getLong("wall"),
                    elapsedUntil = it.getLong("elapsed"),
                    boot = it.getInt("boot")
                )
            }
        }.getOrNull()
    }
}
