/*
 * Adds up elapsed nanoseconds and sample counts for each stage, and records a stage even when its
 * action throws; both reads return copies in first-seen stage order.
 */
package com.calteria.cyrven.security.apk

class AntivixScanTimingsV42 {
    private val nanoseconds = linkedMapOf<String, Long>()
    private val counts = linkedMapOf<String, Long>()

    fun <T> measure(stage: String, action: () -> T): T {
        val start = System.nanoTime()
        try {
            return action()
        } finally {
            add(stage, System.nanoTime() - start)
        }
    }

    @Synchronized
    fun add(stage: String, elapsed: Long) {
        // A negative elapsed value adds zero but still counts as one sample.
        nanoseconds[stage] = (nanoseconds[stage] ?: 0L) + elapsed.coerceAtLeast(0L)
        counts[stage] = (counts[stage] ?: 0L) + 1L
    }

    @Synchronized
    fun milliseconds(): Map<String, Long> = nanoseconds.mapValues { it.value / 1_000_000L }

    @Synchronized
    fun samples(): Map<String, Long> = counts.toMap()
}
