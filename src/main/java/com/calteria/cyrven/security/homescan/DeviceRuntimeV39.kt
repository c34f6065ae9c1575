/*
 * Runs device scans on a shared IO coroutine scope and exposes their progress and outcome as a
 * StateFlow, while also pushing finished results to HomeDeepScanStore and HomeSecurityStore. Every
 * write to the flow and to the job, control and application fields happens under one lock and is
 * gated by a token from the session object. start reserves a gate, and its progress and final
 * writes land only while the session still accepts or finishes that gate. When a scan ends without
 * publishing, or is paused, a pending checkpoint is read back from DeviceStoreV39 and shown
 * instead. hydrate restores the last saved state through a ticket from the history gate.
 */
package com.calteria.cyrven.security.homescan

import android.app.Application
import android.content.Context
import com.calteria.cyrven.security.home.HomeSecurityStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceRuntimeV39 {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val session = DeviceSessionV39()
    /**
     * Guards mutable, job, control, currentApplication and every session and history call.
     */
    private val lock = Any()
    private val mutable = MutableStateFlow(HomeDeepScanUiState())
    val state: StateFlow<HomeDeepScanUiState> = mutable
    private val historyV46 = DeviceHistoryGateV46()
    /**
     * Holds the most recently launched scan; the next start cancels and joins it before scanning.
     */
    private var job: Job? = null
    private var control: DeviceScanControlV45? = null
    private var currentApplication: Application? = null

    /**
     * A checkpoint with pending true yields an interrupted state built from restored exit
     * diagnostics. A missing or non-pending checkpoint yields the completed state from
     * last_result, stamped with the package identity.
     */
    fun hydrate(context: Context) {
        val app = context.applicationContext
        hydrateFromV46 {
            AntivixDeviceRulesV39.load(app)
            val stamp = DevicePackageIdentityV39.stamp(app)
            DeviceStoreV39(app).use { store ->
                val checkpoint = store.get("state", "checkpoint")
                val stored = store.get("state", "last_result")
                if (checkpoint?.optBoolean("pending") == true) {
                    DeviceSavedResultV46.interrupted(
                        DeviceExitDiagnosticsV45.restore(app, store, checkpoint),
                        stored,
                        stamp
                    )
                } else {
                    DeviceSavedResultV46.completed(stored, stamp)
                }
            }
        }
    }

    // Reads the saved state in the background; only the current restore ticket may publish it.
    internal fun hydrateFromV46(read: () -> HomeDeepScanUiState): Job? {
        synchronized(lock) {
            // With no ticket, nothing is read and null is returned.
            val ticket = historyV46.begin() ?: return null
            // The session token is captured now, so the final flow write is skipped unless
            // session.canHydrate still allows this owner.
            val owner = session.current()
            HomeSecurityStore.beginRestoreV46()
            return scope.launch {
                var loaded = true
                // A throwing read becomes an error state with loaded false, which is passed to
                // finish.
                val restored = runCatching(read).getOrElse {
                    loaded = false
                    HomeDeepScanUiState(
                        errorMessage = "Önceki tarama sonucu açılamadı. Yeniden tarayabilirsin."
                    )
                }
                synchronized(lock) {
                    // A rejected ticket leaves the stores and the flow untouched.
                    if (!historyV46.finish(ticket, loaded)) return@synchronized
                    val result = restored.result
                    if (result != null) {
                        HomeDeepScanStore.publish(result)
                        HomeSecurityStore.updateDeviceV39(result)
                    } else {
                        // Without a result, the restore is closed instead, passing true when the
                        // read threw.
                        HomeSecurityStore.finishRestoreV46(!loaded)
                    }
                    if (session.canHydrate(owner)) mutable.value = restored
                }
            }
        }
    }

    /**
     * Ignored while a session is active; otherwise progress, result and error are cleared and the
     * other fields are kept.
     */
    fun chooseMode(mode: HomeScanModeV44) = synchronized(lock) {
        if (session.active()) return@synchronized
        session.pause()
        mutable.value = mutable.value.copy(
            progress = HomeScanProgress(),
            result = null,
            errorMessage = null,
            scanModeV44 = mode
        )
    }

    fun start(
        application: Application,
        mode: HomeScanModeV44 = HomeScanModeV44.DEEP,
        finished: (Long, Boolean) -> Unit
    ): Long? {
        synchronized(lock) {
            // When the session refuses a gate, nothing is launched and the state is left as it
            // was.
            val gate = session.reserve() ?: return null
            val previous = job
            val scanControl = DeviceScanControlV45()
            currentApplication = application
            control = scanControl
            // The state is replaced outright, so any earlier result and error are dropped.
            mutable.value = HomeDeepScanUiState(
                progress = HomeScanProgress(HomeScanPhase.PREPARING),
                isRunning = true,
                scanModeV44 = mode
            )
            job = scope.launch {
                var published = false
                try {
                    // Waiting on the previous job keeps its engine run and its finally block from
                    // overlapping this one.
                    previous?.cancelAndJoin()
                    val result = HomeDeepScanEngine(application).scanControlledV45(mode, scanControl) { progress ->
                        synchronized(lock) {
                            // Progress is dropped once the session stops accepting this gate, so a
                            // paused or superseded scan cannot overwrite newer state.
                            if (session.accepts(gate)) {
                                mutable.value = HomeDeepScanUiState(
                                    progress = progress,
                                    isRunning = true,
                                    scanModeV44 = mode
                                )
                            }
                        }
                    }
                    synchronized(lock) {
                        // Only the call that finishes this gate publishes.
                        if (!session.finish(gate)) return@synchronized
                        historyV46.published()
                        HomeDeepScanStore.publish(result)
                        HomeSecurityStore.updateDeviceV39(result)
                        val coverage = result.coverageV39
                        val reason = coverage.stopReasonV45
                        // With 0 pending items, a complete inventory and an empty reason, the
                        // phase is COMPLETED at 1f. With 3 pending items the phase is IDLE at 0f,
                        // and a non-empty reason becomes the error message.
                        val complete = coverage.pendingItemsV45 <= 0 &&
                            coverage.inventoryCompleteV45 &&
                            reason.isEmpty()
                        published = true
                        mutable.value = HomeDeepScanUiState(
                            progress = HomeScanProgress(
                                if (complete) HomeScanPhase.COMPLETED else HomeScanPhase.IDLE,
                                if (complete) 1f else 0f
                            ),
                            result = result,
                            errorMessage = reason.ifEmpty { null },
                            scanModeV44 = mode
                        )
                    }
                } catch (_: CancellationException) {
                    // Cancellation from pause or a newer start arrives here, since kotlinx
                    // CancellationException is this Java type on the JVM.
                    stopped(gate)
                } catch (_: InterruptedException) {
                    stopped(gate)
                } catch (_: OutOfMemoryError) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                    synchronized(lock) {
                        if (session.finish(gate)) {
                            mutable.value = mutable.value.copy(
                                errorMessage = "Bellek yeterli olmadı. Uygulamayı yeniden açıp taramayı sürdürebilirsin.",
                                isRunning = false
                            )
                        }
                    }
                } catch (_: Exception) {
                    synchronized(lock) {
                        if (session.finish(gate)) {
                            mutable.value = mutable.value.copy(
                                errorMessage = "Tarama kaydı tamamlanamadı. Yeniden başlatarak sürdürebilirsin.",
                                isRunning = false
                            )
                        }
                    }
                } finally {
                    // Without a published result, fall back to the last saved checkpoint.
                    if (!published) restorePartialV45(application, gate)
                    // Runs on every exit, including cancellation, after any checkpoint fallback
                    // has been applied.
                    finished(gate, published)
                }
            }
            return gate
        }
    }

    /**
     * Keeps the last progress and result and only marks the scan as stopped, provided this gate
     * still finishes.
     */
    private fun stopped(gate: Long) = synchronized(lock) {
        if (!session.finish(gate)) return@synchronized
        mutable.value = mutable.value.copy(
            errorMessage = "Tarama durduruldu. Başlatarak sürdürebilirsin.",
            isRunning = false
        )
    }

    fun pause(
        message: String = "Tarama durduruldu. Başlatarak sürdürebilirsin.",
        owner: Long? = null
    ) {
        // These are captured inside the lock but used after it. Joining while holding the lock
        // could deadlock, because the cancelled job's finally block takes the same lock.
        val pausedJob: Job?
        val pausedGate: Long
        val app: Application?
        synchronized(lock) {
            // With an owner given, the pause applies only when the session accepts that token.
            if (owner != null && !session.accepts(owner)) return
            if (!session.active()) return
            // The engine is signalled through control and the coroutine is cancelled; progress
            // keeps its fraction but drops to IDLE.
            control?.stop(message)
            pausedGate = session.pause()
            pausedJob = job
            pausedJob?.cancel()
            app = currentApplication
            mutable.value = mutable.value.copy(
                progress = mutable.value.progress.copy(phase = HomeScanPhase.IDLE),
                result = null,
                errorMessage = message,
                isRunning = false
            )
        }
        // app is null until some start has run, and then no checkpoint is restored.
        app?.let { application ->
            scope.launch {
                // The join lets the cancelled job's finally block run before the checkpoint is
                // read.
                pausedJob?.join()
                restorePartialV45(application, pausedGate)
            }
        }
    }

    private fun restorePartialV45(context: Context, gate: Long) {
        // Any read failure, a missing checkpoint or a non-pending checkpoint leaves the state
        // unchanged.
        val partial = runCatching {
            DeviceStoreV39(context).use { store ->
                val checkpoint = store.get("state", "checkpoint") ?: return@use null
                if (!checkpoint.optBoolean("pending")) return@use null
                DeviceSavedResultV46.interrupted(
                    DeviceExitDiagnosticsV45.restore(context, store, checkpoint),
                    store.get("state", "last_result"),
                    DevicePackageIdentityV39.stamp(context)
                )
            }
        }.getOrNull() ?: return
        synchronized(lock) {
            // The partial state is shown only while the session still allows this gate to hydrate.
            if (!session.canHydrate(gate)) return
            mutable.value = partial
            partial.result?.let {
                historyV46.published()
                HomeDeepScanStore.publish(it)
                HomeSecurityStore.updateDeviceV39(it)
            }
        }
    }

    /**
     * Ignored while a session is active, so a running scan is never marked as failed.
     */
    fun startFailed(message: String) = synchronized(lock) {
        if (session.active()) return@synchronized
        mutable.value = mutable.value.copy(errorMessage = message, isRunning = false)
    }

    fun expandFindings(result: HomeDeepScanResult) = synchronized(lock) {
        if (session.active()) return@synchronized
        val current = mutable.value.result ?: return@synchronized
        if (current.scanIdV39 != result.scanIdV39) return@synchronized
        // Example: current [a,b] with b resolved, incoming [b,c,a] gives [a,b,b,c,a], then
        // [a,c,a], then [a,c]. Current entries come first, so their versions win on duplicates.
        val combined = (current.findings + result.findings)
            .filterNot { it.id in current.resolvedIdsV54 }
            .distinctBy { it.id }
        val next = current.copy(findings = combined)
        // Only the in-memory store and the flow change; nothing is written to disk or to
        // HomeSecurityStore.
        HomeDeepScanStore.publish(next)
        mutable.value = mutable.value.copy(result = next)
    }

    /**
     * Returns false while a session is active, when the published result has another scanId, or
     * when neither saved header matches. The lock is held across the disk writes.
     */
    internal suspend fun updateReportV54(
        context: Context,
        scanId: String,
        update: (HomeDeepScanResult) -> HomeDeepScanResult
    ): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (session.active()) return@synchronized false
            val current = HomeDeepScanStore.result.value
                ?.takeIf { it.scanIdV39 == scanId }
                ?: return@synchronized false
            DeviceStoreV39(context.applicationContext).use { store ->
                val header = store.get("state", "last_result")
                    ?.takeIf { it.optString("scanId") == scanId }
                    ?: store.get("state", "active_result_v45")
                        ?.takeIf { it.optString("scanId") == scanId }
                    ?: return@use false
                // The update is applied only after a matching header is found, so a miss writes
                // nothing.
                val next = update(current)
                store.batch {
                    // last_result is always rewritten, keeping the header's stamp, even when that
                    // header came from active_result_v45.
                    store.put(
                        "state",
                        "last_result",
                        DeviceJsonV39.result(next)
                            .put("stamp", header.optString("stamp"))
                    )
                    val active = store.get("state", "active_result_v45")
                    // active_result_v45 is rewritten only when it holds the same scan.
                    if (active?.optString("scanId") == scanId) {
                        store.put(
                            "state",
                            "active_result_v45",
                            DeviceJsonV39.result(next)
                                .put("stamp", header.optString("stamp"))
                        )
                    }
                }
                HomeDeepScanStore.publish(next)
                HomeSecurityStore.updateDeviceV39(next)
                // The flow is updated only when it is showing this same scan.
                if (mutable.value.result?.scanIdV39 == scanId) {
                    mutable.value = mutable.value.copy(result = next)
                }
                true
            }
        }
    }

    fun current(): Long = session.current()
    fun active(): Boolean = session.active()
}
