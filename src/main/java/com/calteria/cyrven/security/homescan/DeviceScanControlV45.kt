/*
 * Tracks a stop reason and a time budget for one scan, one hour in milliseconds of a monotonic
 * clock by default. compareAndSet keeps only the first reason, and expired records the timeout
 * reason once the budget passes.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.AntivixWorkLimitV45

import java.util.concurrent.atomic.AtomicReference

internal class DeviceScanControlV45(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val limit: Long = 3_600_000L
) {
    private val began = clock()
    private val stopped = AtomicReference<String?>(null)
    fun stop(reason: String) { stopped.compareAndSet(null, reason.take(240)) }
    fun reason(): String? = stopped.get()
    fun expired(): Boolean {
        if (clock() - began >= limit) stop("Tarama bir saatlik oturum süresine ulaştı. Tamamlanan sonuçlar kaydedildi.")
        return reason() != null
    }
    // The reason is non-null here because expired returns true only after a reason is set.
    fun check() { if (expired()) throw AntivixWorkLimitV45(reason()!!) }
}
