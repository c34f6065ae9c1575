/*
 * Forwards one worker's stage update to report, passing the mutex, the live and journal state and
 * the counters through unchanged, and only converts the percent.
 */
package com.calteria.cyrven.security.homescan

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/** Reports a worker's stage progress, mapping its percent (0..100) into the 0.15..0.90 range of the overall scan. */
internal suspend fun reportOutcome(
    worker: Int,
    phase: HomeScanPhase,
    label: String,
    stage: String,
    percent: Int,
    stateMutex: Mutex,
    live: DeviceLiveProgressV43,
    journalV45: DeviceScanJournalV45,
    activeFractions: DoubleArray,
    onProgress: suspend (HomeScanProgress) -> Unit,
    progress: DeviceProgressV39,
    done: Ref.IntRef,
    total: Int,
    fullyScanned: Ref.IntRef,
    suspicious: Ref.IntRef,
    malicious: Ref.IntRef,
    partial: Ref.IntRef,
) {
    // The percent is clamped first, so 40 gives 0.15 + 40 × 0.75 / 100 = 0.45, while 150 gives
    // 0.90 and -5 gives 0.15.
    report(
        stateMutex, live, journalV45, activeFractions, onProgress, progress, done, total, fullyScanned, suspicious, malicious, partial,
        worker, phase, label, stage, (0.15 + (percent.coerceIn(0, 100) * 0.75) / 100.0)
    )
}
