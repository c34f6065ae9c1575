/*
 * Runs until cancelled and keeps the scan journal and the live progress view current while the
 * workers run. Each tick takes the shared state mutex, so the flush and the publish read the
 * shared counters and per-worker fractions without a worker changing them partway through.
 */
package com.calteria.cyrven.security.homescan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

// Once a second, flushes the journal and republishes the active progress under the state lock.
internal suspend fun CoroutineScope.heartbeat(
    stateMutex: Mutex,
    journalV45: DeviceScanJournalV45,
    live: DeviceLiveProgressV43,
    onProgress: suspend (HomeScanProgress) -> Unit,
    progress: DeviceProgressV39,
    done: Ref.IntRef,
    activeFractions: DoubleArray,
    total: Int,
    fullyScanned: Ref.IntRef,
    suspicious: Ref.IntRef,
    malicious: Ref.IntRef,
    partial: Ref.IntRef
) {
    // Nothing here ends the loop, so the caller has to cancel this coroutine; delay is cancellable
    // and stops it between ticks.
    while (isActive) {
        delay(1_000)
        stateMutex.withLock {
            journalV45.flush()
            publishActive(live, onProgress, progress, done, activeFractions, total, fullyScanned, suspicious, malicious, partial)
        }
    }
}
