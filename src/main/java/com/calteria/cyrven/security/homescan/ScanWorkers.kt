/*
 * Runs a set number of scan workers in parallel on the IO dispatcher, with a heartbeat beside
 * them, and suspends until every worker has finished. All these coroutines share one mutex, the
 * journal, the live progress object, the activeFractions array and the Ref holders. The holders
 * are passed by reference, so each coroutine reads and updates the same counters and flags. The
 * heartbeat is started before the workers and is cancelled and joined in the finally block,
 * whether the workers finish normally or throw.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.AntivixScanTimingsV42
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.runScanWorkers(
    workerCount: Int,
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
    partial: Ref.IntRef,
    controlV45: DeviceScanControlV45,
    timings: AntivixScanTimingsV42,
    runner: DeviceTaskRunnerV42,
    store: DeviceStoreV39,
    reused: Ref.IntRef,
    scanId: String,
    stamp: String,
    partialReportV45: DevicePartialReportV45,
    systemApps: Ref.IntRef,
    excludedDirs: Ref.IntRef,
    outside: Ref.IntRef,
    inaccessible: Ref.IntRef,
    storage: Ref.BooleanRef,
    visibility: Ref.BooleanRef,
    resumed: Boolean,
    rulesNote: String,
    mode: HomeScanModeV44,
    inventoryCompleteV45: Ref.BooleanRef
) {
    // Ticks on its own schedule, so progress is still republished while the workers are busy.
    val heartbeatJob = launch(Dispatchers.IO) {
        heartbeat(
            stateMutex,
            journalV45,
            live,
            onProgress,
            progress,
            done,
            activeFractions,
            total,
            fullyScanned,
            suspicious,
            malicious,
            partial
        )
    }
    try {
        // Worker indices run from 0 to workerCount - 1, so a workerCount of 3 gives indices 0, 1
        // and 2. With a workerCount of 0 the list is empty and joinAll returns at once.
        List(workerCount) { worker ->
            launch(Dispatchers.IO) {
                // Each worker gets the same shared objects and differs only in its worker index.
                scanWorker(
                    controlV45,
                    timings,
                    worker,
                    runner,
                    stateMutex,
                    store,
                    live,
                    journalV45,
                    activeFractions,
                    onProgress,
                    progress,
                    done,
                    total,
                    fullyScanned,
                    suspicious,
                    malicious,
                    partial,
                    reused,
                    scanId,
                    stamp,
                    partialReportV45,
                    systemApps,
                    excludedDirs,
                    outside,
                    inaccessible,
                    storage,
                    visibility,
                    resumed,
                    rulesNote,
                    mode,
                    inventoryCompleteV45
                )
            }
        }.joinAll()
    } finally {
        // The heartbeat loops until it is cancelled, so without this call the launched job would
        // keep running after the scan. cancelAndJoin also waits for the heartbeat to stop, so no
        // tick runs after this function returns.
        heartbeatJob.cancelAndJoin()
    }
}
