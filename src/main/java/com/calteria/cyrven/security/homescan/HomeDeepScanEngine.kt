package com.calteria.cyrven.security.homescan

import android.Manifest
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import com.calteria.cyrven.security.apk.AntivixDevicePerformanceV42
import com.calteria.cyrven.security.apk.AntivixQuickSignaturesV44
import com.calteria.cyrven.security.apk.AntivixScanTimingsV42
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import com.calteria.cyrven.security.threat.LocalThreatDatabase
import java.io.File
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device scan: installed user packages and, in DEEP mode, shared storage are queued as tasks
 * in DeviceStoreV39, analysed by DeviceTaskRunnerV42 workers, then the device checks run and the
 * result is saved as "state/last_result". While it runs, "state/checkpoint" stays pending and
 * "state/active_result_v45" holds the partial report, so a killed or paused scan can be restored.
 */
internal class HomeDeepScanEngine(private val app: Application) {

    /** The first 16 bytes of a file, fewer at end of file. */
    fun readPrefix(input: InputStream): ByteArray {
        val bytes = ByteArray(16)
        var count = 0
        while (count < bytes.size) {
            val read = input.read(bytes, count, bytes.size - count)
            if (read < 0) break
            count += read
        }
        return bytes.copyOf(count)
    }

    /** The package named by an app task is still installed with the version, identity and signers it was queued with. */
    fun currentIdentityMatches(task: JSONObject): Boolean = runCatching {
        val info = DevicePackageIdentityV39.get(app, task.getString("package"))
        DevicePackageIdentityV39.version(info).toString() == task.optString("version") &&
            DevicePackageIdentityV39.identity(info) == task.optString("identity") &&
            DevicePackageIdentityV39.currentCertificatesV44(info) == DeviceJsonV39.strings(task.optJSONArray("certificates"))
    }.getOrDefault(false)

    /** One new or changed file, as the background delta scan of Downloads sees it. */
    fun scanSingleFile(file: File, keepGoing: () -> Boolean): HomeScanFinding? =
        AntivixIncrementalAnalysisV40.scan(app, file, keepGoing)

    suspend fun scanControlledV45(
        mode: HomeScanModeV44,
        control: DeviceScanControlV45,
        onProgress: suspend (HomeScanProgress) -> Unit,
    ): HomeDeepScanResult = withContext(Dispatchers.IO) {
        onProgress(HomeScanProgress(HomeScanPhase.PREPARING, currentDetail = "Tarama hazırlanıyor."))
        val rulesNote = AntivixDeviceRulesV39.load(app).orEmpty()
        val stamp = DevicePackageIdentityV39.stamp(app)
        DeviceStoreV39(app).use { store ->
            val previous = runCatching { store.get("state", "checkpoint") }.getOrNull()
            // A scan paused, killed or stopped at the time limit goes on under the same id when the
            // mode and stamp are unchanged; items it completed are taken from completed_v45.
            val resumed = previous != null && (previous.optBoolean("pending") || previous.optBoolean("continuation")) &&
                previous.optString("stamp") == stamp && previous.optString("mode") == mode.name
            val scanId = if (resumed) previous!!.getString("scanId") else java.util.UUID.randomUUID().toString()
            val started = System.currentTimeMillis()
            store.resetInventory()
            store.prune()
            store.put("state", "checkpoint", JSONObject().put("pending", true).put("scanId", scanId).put("mode", mode.name)
                .put("stamp", stamp).put("started", started).put("pid", Process.myPid()).put("reason", ""))
            val journalV45 = DeviceScanJournalV45(scanId, { store.put("state", "journal_v45", it) })
            val partialReportV45 = DevicePartialReportV45(scanId, started, mode)
            val systemApps = Ref.IntRef(); val excludedDirs = Ref.IntRef(); val outside = Ref.IntRef()
            val inaccessible = Ref.IntRef(); val reused = Ref.IntRef()
            val storage = Ref.BooleanRef(); val visibility = Ref.BooleanRef()
            val inventoryCompleteV45 = Ref.BooleanRef()
            try {
                // Applications: every installed package that policy does not exclude, except this app.
                onProgress(HomeScanProgress(HomeScanPhase.APPLICATIONS, 0.02f, currentDetail = "Uygulamalar listeleniyor."))
                visibility.element = Build.VERSION.SDK_INT < 30 || runCatching {
                    @Suppress("DEPRECATION")
                    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                        .requestedPermissions.orEmpty().contains(Manifest.permission.QUERY_ALL_PACKAGES)
                }.getOrDefault(false)
                val packages = installedPackages()
                store.batch {
                    for (info in packages) {
                        coroutineContext.ensureActive()
                        val application = info.applicationInfo ?: continue
                        if (info.packageName == app.packageName) continue
                        val paths = (listOfNotNull(application.sourceDir) + (application.splitSourceDirs ?: emptyArray())).distinct()
                        val primary = paths.firstOrNull()?.let { runCatching { File(it).canonicalPath }.getOrNull() }
                        if (primary == null || AntivixDevicePolicyV39.excludeApplication(application.flags, primary)) {
                            systemApps.element += 1; continue
                        }
                        val data = JSONObject().put("package", info.packageName)
                            .put("label", application.loadLabel(app.packageManager).toString())
                            .put("paths", DeviceJsonV39.strings(paths)).put("version", DevicePackageIdentityV39.version(info).toString())
                            .put("identity", DevicePackageIdentityV39.identity(info)).put("kind", "APP")
                            .put("certificates", DeviceJsonV39.strings(DevicePackageIdentityV39.currentCertificatesV44(info)))
                        store.addTask(AntivixDevicePolicyV39.digest("app:${info.packageName}"), "APP", 0, data)
                    }
                }
                // Files: shared storage, DEEP only, when the user granted access.
                val roots = storageRoots()
                if (mode.includesFiles) {
                    storage.element = storageAccess()
                    if (storage.element) {
                        val inventoryStarted = System.nanoTime() / 1_000_000
                        val checkpointAt = Ref.LongRef().apply { element = inventoryStarted }
                        val reportAt = Ref.LongRef()
                        roots.forEach(store::addDir)
                        while (!control.expired()) {
                            coroutineContext.ensureActive()
                            val dir = store.nextDir() ?: break
                            val entries = File(dir).listFiles()
                            if (entries == null) { inaccessible.element += 1; continue }
                            scanInventoryChunks(
                                entries.asSequence(), control, store, dir, coroutineContext, inaccessible, excludedDirs, roots, outside,
                                this@HomeDeepScanEngine, journalV45, checkpointAt, reportAt, inventoryStarted, onProgress, partialReportV45,
                                stamp, systemApps, storage, visibility, reused, resumed, rulesNote, mode, inventoryCompleteV45,
                            )
                        }
                    }
                }
                inventoryCompleteV45.element = !control.expired()
                if (resumed) store.prioritizeUnvisitedV45(stamp)
                // Workers: analyse the queued tasks.
                val total = store.count()
                val workerCount = AntivixDevicePerformanceV42.parallelism(app).coerceIn(1, 2)
                val timings = AntivixScanTimingsV42()
                val work = File(app.cacheDir, "antivix_device_v39").apply { if (!isDirectory && !mkdirs()) error("Geçici tarama alanı oluşturulamadı.") }
                val runner = DeviceTaskRunnerV42(
                    store, work, stamp, roots, app.packageName, timings, currentIdentityMatchesRef(),
                    if (mode == HomeScanModeV44.QUICK) AntivixQuickSignaturesV44(LocalThreatDatabase.snapshot()) else null,
                )
                val done = Ref.IntRef(); val fullyScanned = Ref.IntRef(); val suspicious = Ref.IntRef()
                val malicious = Ref.IntRef(); val partial = Ref.IntRef()
                val live = DeviceLiveProgressV43(workerCount)
                coroutineScope {
                    runScanWorkers(
                        workerCount, Mutex(), journalV45, live, onProgress, DeviceProgressV39(total), done, DoubleArray(workerCount),
                        total, fullyScanned, suspicious, malicious, partial, control, timings, runner, store, reused, scanId, stamp,
                        partialReportV45, systemApps, excludedDirs, outside, inaccessible, storage, visibility, resumed, rulesNote, mode,
                        inventoryCompleteV45,
                    )
                }
                // Device checks and recent movement observations.
                onProgress(HomeScanProgress(HomeScanPhase.ACTIVITY, 0.95f, done.element, total, currentDetail = "Cihaz ayarları kontrol ediliyor."))
                val checks = DeviceChecksV39.run(app) {}
                val now = System.currentTimeMillis()
                val observations = runCatching { DeviceObservationV39.findings(app, packages, now) }.getOrDefault(emptyList())
                onProgress(HomeScanProgress(HomeScanPhase.FINALIZING, 0.99f, done.element, total, currentDetail = "Sonuç kaydediliyor."))
                val coverage = coverageV45(systemApps, excludedDirs, outside, inaccessible, storage, visibility, reused, resumed, rulesNote, mode, inventoryCompleteV45, control)
                    .copy(partialItems = partial.element, pendingItemsV45 = store.count("done<>1"))
                val findings = (store.findings(128) + observations).distinctBy { it.id }
                val documents = listOf(store.stats("PDF"), store.stats("OLE"))
                val files = DeviceFileKindV39.entries.map { it.name }.filter { it !in setOf("APK", "PDF", "OLE") }.map(store::stats)
                val result = HomeDeepScanResult(
                    score = AntivixDevicePolicyV39.score(malicious.element, suspicious.element, checks.count { it.needsAttention }),
                    durationMillis = now - started,
                    totalItems = total,
                    scannedItems = fullyScanned.element,
                    inaccessibleItems = inaccessible.element,
                    appStats = store.stats("APP"),
                    fileStats = sum(files),
                    apkStats = store.stats("APK"),
                    documentStats = sum(documents),
                    mediaStats = HomeScanCategoryStats(),
                    visibleRunningProcesses = 0,
                    findings = findings,
                    coverageV39 = coverage,
                    checksV39 = checks,
                    scanIdV39 = scanId,
                    generatedAtV39 = now,
                    maliciousTotalV39 = malicious.element,
                    suspiciousTotalV39 = suspicious.element,
                    warningTotalV39 = findings.count { it.kind == HomeFindingKind.WARNING },
                    scanModeV44 = mode,
                    continuationPendingV54 = DeviceContinuationV54.shouldAsk(coverage),
                )
                control.reason()?.let(journalV45::stop)
                store.batch {
                    store.put("state", "last_result", DeviceJsonV39.result(result).put("stamp", stamp))
                    store.put("state", "checkpoint", JSONObject().put("pending", false).put("scanId", scanId).put("mode", mode.name)
                        .put("stamp", stamp).put("started", started).put("continuation", result.continuationPendingV54))
                }
                result
            } finally {
                // A paused scan leaves its checkpoint pending; the stop reason goes with it so the
                // restored result says why it ended.
                withContext(NonCancellable) {
                    control.reason()?.let { reason ->
                        runCatching {
                            store.get("state", "checkpoint")?.takeIf { it.optBoolean("pending") && it.optString("scanId") == scanId }
                                ?.let { store.put("state", "checkpoint", it.put("reason", reason)) }
                        }
                    }
                }
            }
        }
    }

    private fun sum(stats: List<HomeScanCategoryStats>) = stats.fold(HomeScanCategoryStats()) { a, b ->
        HomeScanCategoryStats(a.scanned + b.scanned, a.suspicious + b.suspicious, a.malicious + b.malicious, a.warnings + b.warnings)
    }

    private fun installedPackages(): List<PackageInfo> {
        val flags = (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES) or
            PackageManager.GET_PERMISSIONS
        return if (Build.VERSION.SDK_INT >= 33) app.packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") app.packageManager.getInstalledPackages(flags)
    }

    private fun storageAccess(): Boolean = if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
    else app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun storageRoots(): List<String> {
        val values = mutableListOf(Environment.getExternalStorageDirectory())
        if (Build.VERSION.SDK_INT >= 30) values += app.getSystemService(StorageManager::class.java)?.storageVolumes?.mapNotNull { it.directory }.orEmpty()
        return values.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }.distinct()
    }
}

/** Coverage of the scan so far, from the inventory counters. */
internal fun coverageV45(
    systemApps: Ref.IntRef, excludedDirs: Ref.IntRef, outside: Ref.IntRef, inaccessible: Ref.IntRef, storage: Ref.BooleanRef,
    visibility: Ref.BooleanRef, reused: Ref.IntRef, resumed: Boolean, rulesNote: String, mode: HomeScanModeV44,
    inventoryCompleteV45: Ref.BooleanRef, controlV45: DeviceScanControlV45,
) = DeviceCoverageV39(
    systemAppsExcluded = systemApps.element, systemDirectoriesExcluded = excludedDirs.element, filesOutsideScope = outside.element,
    inaccessibleDirectories = inaccessible.element, storageAvailable = storage.element, packageVisibilityDeclared = visibility.element,
    reusedResults = reused.element, resumed = resumed, rulesVerified = rulesNote.isEmpty(), fileScanRequestedV44 = mode.includesFiles,
    inventoryCompleteV45 = inventoryCompleteV45.element, stopReasonV45 = controlV45.reason().orEmpty(),
)

/** Publishes the running totals and the longest-running active item. */
internal suspend fun publishActive(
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
) {
    val display = live.current()
    onProgress(
        HomeScanProgress(
            phase = display?.phase ?: HomeScanPhase.APPLICATIONS,
            percent = progress.fraction(done.element, activeFractions.sum()),
            completedItems = done.element,
            totalItems = total,
            currentItem = display?.label.orEmpty(),
            currentDetail = display?.detail.orEmpty(),
            scannedCount = fullyScanned.element,
            suspiciousCount = suspicious.element,
            maliciousCount = malicious.element,
            warningCount = partial.element,
        )
    )
}

/** A worker's stage change: its active fraction, the live display and the journal, then a publish. */
internal suspend fun report(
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
    worker: Int,
    phase: HomeScanPhase,
    label: String,
    stage: String,
    fraction: Double,
) = stateMutex.withLock {
    activeFractions[worker] = fraction
    live.stage(worker, stage)
    journalV45.stage(worker, stage)
    publishActive(live, onProgress, progress, done, activeFractions, total, fullyScanned, suspicious, malicious, partial)
}

/** Inventory progress once a second; the partial report is saved as active_result_v45 every five seconds. */
internal suspend fun reportInventory(
    journalV45: DeviceScanJournalV45,
    inventoryCheckpointAtV45: Ref.LongRef,
    inventoryReportAt: Ref.LongRef,
    inventoryStarted: Long,
    onProgress: suspend (HomeScanProgress) -> Unit,
    store: DeviceStoreV39,
    partialReportV45: DevicePartialReportV45,
    stamp: String,
    systemApps: Ref.IntRef,
    excludedDirs: Ref.IntRef,
    outside: Ref.IntRef,
    inaccessible: Ref.IntRef,
    storage: Ref.BooleanRef,
    visibility: Ref.BooleanRef,
    reused: Ref.IntRef,
    resumed: Boolean,
    rulesNote: String,
    mode: HomeScanModeV44,
    inventoryCompleteV45: Ref.BooleanRef,
    controlV45: DeviceScanControlV45,
    path: String,
) {
    val now = System.nanoTime() / 1_000_000
    journalV45.flush()
    if (now - inventoryReportAt.element >= 1_000) {
        inventoryReportAt.element = now
        val queued = store.count()
        onProgress(
            HomeScanProgress(
                HomeScanPhase.FILES, 0.05f, totalItems = queued, currentItem = path,
                currentDetail = "$queued öğe sıraya alındı • ${(now - inventoryStarted) / 1_000} sn"
            )
        )
    }
    if (now - inventoryCheckpointAtV45.element >= 5_000) {
        inventoryCheckpointAtV45.element = now
        val coverage = coverageV45(systemApps, excludedDirs, outside, inaccessible, storage, visibility, reused, resumed, rulesNote, mode, inventoryCompleteV45, controlV45)
        runCatching { store.put("state", "active_result_v45", DeviceJsonV39.result(partialReportV45.snapshot(store.count(), coverage)).put("stamp", stamp)) }
    }
}

private fun phaseOf(kind: String) = when (kind) {
    "APP" -> HomeScanPhase.APPLICATIONS
    "APK" -> HomeScanPhase.APKS
    "PDF", "OLE" -> HomeScanPhase.DOCUMENTS
    else -> HomeScanPhase.FILES
}

/** The finding an analysed task gives, or null when it is clean; an untrusted source gives no verdict. */
private fun findingOf(task: JSONObject, analysis: DeviceAnalysisV39, trusted: Boolean, source: File?): HomeScanFinding? {
    if (analysis.complete && !analysis.malicious && !analysis.suspicious) return null
    val kind = when {
        trusted && analysis.malicious -> HomeFindingKind.MALICIOUS
        trusted && analysis.suspicious -> HomeFindingKind.SUSPICIOUS
        else -> HomeFindingKind.WARNING
    }
    val app = task.has("package")
    val label = task.optString("label")
    return HomeScanFinding(
        id = if (app) "v39:app:${task.getString("package")}" else "v39:file:${source?.path ?: task.optString("path")}",
        title = label + when (kind) { HomeFindingKind.MALICIOUS -> " — ZARARLI"; HomeFindingKind.SUSPICIOUS -> " — Şüpheli"; HomeFindingKind.WARNING -> " — İnceleme eksik" },
        description = (analysis.reasons + analysis.limitations).firstOrNull() ?: "Yeniden kontrol et.",
        kind = kind,
        target = if (app) HomeFindingTarget.APPLICATION else HomeFindingTarget.FILE,
        path = if (app) null else source?.path ?: task.optString("path"),
        packageName = task.optString("package").ifEmpty { null },
        evidence = (analysis.evidence + analysis.limitations).distinct(),
        canRemediate = kind != HomeFindingKind.WARNING,
        verifiedHashV39 = analysis.inputHashes.firstOrNull().orEmpty(),
        packageVersionV39 = task.optString("version").toLongOrNull() ?: -1L,
        packageIdentityV39 = task.optString("identity"),
    )
}

/** One worker: takes tasks until none are left or the scan stops, and records each outcome. */
internal suspend fun scanWorker(
    controlV45: DeviceScanControlV45,
    timings: AntivixScanTimingsV42,
    worker: Int,
    runner: DeviceTaskRunnerV42,
    stateMutex: Mutex,
    store: DeviceStoreV39,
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
    inventoryCompleteV45: Ref.BooleanRef,
) {
    val job = coroutineContext.job
    while (true) {
        coroutineContext.ensureActive()
        if (controlV45.expired()) break
        val (id, task) = stateMutex.withLock { store.nextTask() } ?: break
        val kind = task.optString("kind")
        val label = task.optString("label")
        val phase = phaseOf(kind)
        stateMutex.withLock {
            activeFractions[worker] = 0.0
            live.begin(worker, phase, label, "İnceleme başlıyor.")
            journalV45.begin(worker, label, "İnceleme başlıyor.")
            store.put("attempt_v45", "${AntivixDevicePolicyV39.digest(stamp)}:$id", JSONObject().put("scanId", scanId).put("label", label))
        }
        val earlier = if (resumed) runCatching { store.get("completed_v45", "$scanId:$id") }.getOrNull() else null
        val analysis: DeviceAnalysisV39
        val findings: List<HomeScanFinding>
        var wasReused = false
        if (earlier != null) {
            analysis = DeviceJsonV39.analysis(earlier.getJSONObject("analysis"))
            val array = earlier.optJSONArray("findings") ?: JSONArray()
            findings = (0 until array.length()).map { DeviceJsonV39.finding(array.getJSONObject(it)) }
            wasReused = true
        } else {
            val outcome = runner.run(task, { controlV45.check(); job.isActive }) { percent, stage ->
                runBlocking {
                    reportOutcome(worker, phase, label, stage, percent, stateMutex, live, journalV45, activeFractions, onProgress,
                        progress, done, total, fullyScanned, suspicious, malicious, partial)
                }
            }
            analysis = outcome.analysis
            findings = listOfNotNull(findingOf(task, analysis, outcome.trusted, outcome.source))
            wasReused = outcome.reused
            if (outcome.trusted && !outcome.reused) {
                outcome.key?.let { store.cache(it, analysis) }
                outcome.source?.let { runCatching { AntivixFileCacheV42.remember(store, it, kind, stamp, analysis) } }
            }
        }
        stateMutex.withLock {
            store.batch {
                store.finish(id, analysis, findings, task)
                store.put("completed_v45", "$scanId:$id", JSONObject().put("analysis", DeviceJsonV39.analysis(analysis))
                    .put("findings", JSONArray().apply { findings.forEach { put(DeviceJsonV39.finding(it)) } }))
            }
            partialReportV45.record(kind, analysis, findings)
            done.element += 1
            if (analysis.complete) fullyScanned.element += 1 else partial.element += 1
            if (analysis.malicious) malicious.element += 1 else if (analysis.suspicious) suspicious.element += 1
            if (wasReused) reused.element += 1
            activeFractions[worker] = 0.0
            live.finish(worker)
            journalV45.finish(worker, !analysis.complete)
            val coverage = coverageV45(systemApps, excludedDirs, outside, inaccessible, storage, visibility, reused, resumed, rulesNote, mode, inventoryCompleteV45, controlV45)
            runCatching { store.put("state", "active_result_v45", DeviceJsonV39.result(partialReportV45.snapshot(total, coverage)).put("stamp", stamp)) }
            publishActive(live, onProgress, progress, done, activeFractions, total, fullyScanned, suspicious, malicious, partial)
        }
    }
}
