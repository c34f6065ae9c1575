@file:JvmName("AntivixScanTimingsV42Kt")

package com.calteria.cyrven.security.apk

/** Runs [action] and records its duration under [stage] when [timings] is present. */
fun <T> timedV42(timings: AntivixScanTimingsV42?, stage: String, action: () -> T): T {
    // With no timings, action runs unmeasured. Otherwise its duration is recorded even if it
    // throws.
    if (timings == null) return action()
    val started = System.nanoTime()
    try {
        return action()
    } finally {
        timings.add(stage, System.nanoTime() - started)
    }
}
