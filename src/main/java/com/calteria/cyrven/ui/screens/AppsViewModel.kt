/*
 * Builds the apps screen state: a list of installed packages, each with permission, privacy,
 * attack-surface, signing and threat findings folded into one security score. loadFastInventory
 * returns a quick snapshot that reuses persisted results where a package fingerprint still matches
 * and cheap placeholders for the rest. scanPendingPackages analyses a package list under a
 * concurrency limit, and finished apps reach the screen through publishScannedApp. Those apps are
 * gathered in pendingUiUpdates and merged into _uiState in batches by one debounced flush job. The
 * scan coroutines and the flush job share that map, the two progress counters and uiFlushJob, and
 * uiFlushLock serialises every change to the job reference.
 */
package com.calteria.cyrven.ui.screens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.cyrven.security.apk.AntivixDevicePerformanceV42
import com.calteria.cyrven.security.behavior.AppBehaviorAnalyzer
import com.calteria.cyrven.security.behavior.AppBehaviorAssessment
import com.calteria.cyrven.security.homescan.AntivixDevicePolicyV39
import com.calteria.cyrven.security.homescan.AntivixInstalledQuickV47
import com.calteria.cyrven.security.permission.AppPermissionAnalyzer
import com.calteria.cyrven.security.permission.AppPermissionFinding
import com.calteria.cyrven.security.privacy.PrivacyAnalyzer
import com.calteria.cyrven.security.privacy.PrivacyAssessment
import com.calteria.cyrven.security.scan.AppPackageFingerprint
import com.calteria.cyrven.security.scan.AppScanCache
import com.calteria.cyrven.security.scan.AppScanCacheEntry
import com.calteria.cyrven.security.scan.AppScanCoordinator
import com.calteria.cyrven.security.scan.AppScanScheduler
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class AppsViewModel @JvmOverloads constructor(
    application: Application,
    private val autoLoad: Boolean = true
) : AndroidViewModel(application) {

    private val packageManager = application.packageManager
    private val privacyAnalyzer = PrivacyAnalyzer()
    internal val applicationContext = application.applicationContext
    /**
     * Holds per-package results together with the fingerprint they were built from, keyed by
     * package name. A lookup only counts when the stored fingerprint equals the package's current
     * one. loadFastInventory empties the map on every call.
     */
    internal val quickResultCache = ConcurrentHashMap<String, CachedQuickResultV47>()
    /**
     * Holds scanned apps that have not been flushed yet. Because the key is the package name, a
     * newer result for a package replaces an older unflushed one, and only the latest reaches the
     * UI.
     */
    private val pendingUiUpdates = ConcurrentHashMap<String, InstalledAppInfo>()
    /**
     * Hold the progress from the most recent publishScannedApp call. A flush reads them as they
     * stand, so progress values published between two flushes are never shown individually.
     */
    private val latestUiCompleted = AtomicInteger(0)
    private val latestUiTotal = AtomicInteger(0)
    /**
     * Lock object for reading and replacing uiFlushJob, so that concurrent publishers cannot each
     * start their own flush job.
     */
    private val uiFlushLock = Any()

    /**
     * Kept internal so other stages in this package can write state. Observers get the read-only
     * uiState view of the same flow.
     */
    internal val _uiState = MutableStateFlow(AppsUiState())
    val uiState: StateFlow<AppsUiState> = _uiState.asStateFlow()

    init {
        if (autoLoad) loadApps()
        // Runs on every construction, whether or not autoLoad started a load.
        AppScanScheduler.schedulePeriodic(applicationContext)
    }

    fun loadApps() {
        // Returns without doing anything while a load or an incremental scan is running, so
        // repeated calls do not start overlapping passes.
        if (_uiState.value.isLoading || _uiState.value.isIncrementalScanning) return
        // Pending updates and progress from any earlier scan are discarded first, so they cannot
        // be flushed over the new list.
        pendingUiUpdates.clear()
        latestUiCompleted.set(0)
        latestUiTotal.set(0)
        // The job is cancelled under the lock because scheduleUiFlush reads and replaces the same
        // reference there.
        synchronized(uiFlushLock) {
            uiFlushJob?.cancel()
            uiFlushJob = null
        }
        // Sets the loading flag before the coroutine starts, so a second call arriving right away
        // already sees isLoading and returns.
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            try {
                // If any Exception escapes, the handler below clears both isLoading and
                // isIncrementalScanning. Without that, the guard at the top of this method would
                // block every later load.
                AppScanCoordinator.runExclusively { loadAppsSnapshotUpdate() }
            } catch (t: Exception) {
                // Uses the exception message as the error, or a fixed fallback text when the
                // message is null.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = t.message ?: "Uygulama envanteri yüklenemedi.",
                    isIncrementalScanning = false,
                    scanStatus = null
                )
            }
        }
    }

    /**
     * Wraps the background update in AppScanCoordinator.runExclusively, as loadApps does, and runs
     * it on the IO dispatcher. Unlike loadApps, this method leaves isLoading and errorMessage
     * alone here and lets any exception propagate to the caller.
     */
    suspend fun runBackgroundIncrementalScan() {
        AppScanCoordinator.runExclusively {
            withContext(Dispatchers.IO) { backgroundIncrementalScanUpdate() }
        }
    }

    /**
     * These setters only store the query, filter or selection in the state. No filtering of apps
     * happens in this class.
     */
    fun setSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun setFilter(filter: AppsFilter) {
        _uiState.value = _uiState.value.copy(filter = filter)
    }

    fun selectApp(app: InstalledAppInfo) {
        _uiState.value = _uiState.value.copy(selectedApp = app)
    }

    fun clearSelectedApp() {
        _uiState.value = _uiState.value.copy(selectedApp = null)
    }

    /**
     * Only one flush job is referenced at a time. It is written under uiFlushLock, and it is
     * marked volatile because the flush coroutine clears it from another thread.
     */
    @Volatile
    private var uiFlushJob: Job? = null

    /**
     * Returns every visible installed package except this app and those that policy excludes,
     * sorted by label. Packages with a usable cached result carry that result. Every other package
     * gets a placeholder and is also listed in pendingPackages so that it can be fully analysed
     * later.
     */
    @Suppress("DEPRECATION")
    internal suspend fun loadFastInventory(): InventorySnapshot {
        // Components, permissions, legacy signatures and signing certificates
        val flags = PackageManager.GET_ACTIVITIES or
            PackageManager.GET_RECEIVERS or
            PackageManager.GET_SERVICES or
            PackageManager.GET_PROVIDERS or
            PackageManager.GET_SIGNATURES or
            PackageManager.GET_PERMISSIONS or
            PackageManager.GET_SIGNING_CERTIFICATES
        // On Android 13 and later the flags are wrapped in PackageInfoFlags. Older releases use
        // the deprecated Int overload.
        val packages =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                packageManager.getInstalledPackages(flags)
            }
                .asSequence()
                .filter { it.applicationInfo != null }
                .filter { packageInfo ->
                    val applicationInfo = packageInfo.applicationInfo ?: return@filter false
                    packageInfo.packageName != applicationContext.packageName &&
                        !AntivixDevicePolicyV39.excludeApplication(
                            applicationInfo.flags,
                            runCatching { File(applicationInfo.sourceDir).canonicalPath }
                                .getOrDefault(applicationInfo.sourceDir ?: "")
                        )
                }
                .distinctBy { it.packageName }
                .toList()

        // Persisted entries for packages that are no longer installed are removed before the cache
        // is loaded, so the lookups below only see installed packages.
        val installedNames = packages.map { it.packageName }.toSet()
        AppScanCache.removeMissingPackages(applicationContext, installedNames)
        quickResultCache.clear()
        val persistentCache = AppScanCache.load(applicationContext)
        val apps = mutableListOf<InstalledAppInfo>()
        val pending = mutableListOf<PackageInfo>()

        packages.forEach { packageInfo ->
            val applicationInfo = packageInfo.applicationInfo ?: return@forEach
            // The fingerprint is computed once, then used both to compare against the in-memory
            // entry and to store a new one.
            val fingerprint = AppPackageFingerprint.from(packageInfo)
            quickResultCache[packageInfo.packageName]
                ?.takeIf { it.fingerprint == fingerprint }
                ?.let {
                    apps += it.app
                    return@forEach
                }
            // A persisted result is reused only when its fingerprint matches the current
            // PackageInfo. A package whose fingerprint changed, for example after an update, falls
            // through to the pending branch.
            persistentCache[packageInfo.packageName]?.takeIf {
                it.fingerprint.matches(packageInfo)
            }?.let { cache ->
                val cachedApp = buildCachedAppInfo(applicationInfo, packageInfo, cache)
                quickResultCache[packageInfo.packageName] = CachedQuickResultV47(fingerprint, cachedApp)
                apps += cachedApp
            } ?: run {
                apps += buildPendingAppInfo(applicationInfo, packageInfo)
                pending += packageInfo
            }
        }

        // Sorting uses lowercased labels, so "alpha" comes before "Beta". The pending list keeps
        // inventory order.
        return InventorySnapshot(apps = apps.sortedBy { it.label.lowercase() }, pendingPackages = pending)
    }

    /**
     * Analyses the given packages and returns once all of them are done. With publishToUi false
     * this method does not touch the UI state itself, and for an empty list it only creates the
     * scanner and, if publishing, writes the final status.
     */
    internal suspend fun scanPendingPackages(packages: List<PackageInfo>, publishToUi: Boolean) {
        val total = packages.size
        val completed = AtomicInteger(0)
        // The quick scanner is created once on the IO dispatcher and shared by every package
        // analysed in this call.
        val quickScanner = withContext(Dispatchers.IO) {
            AntivixInstalledQuickV47.create(applicationContext)
        }
        // The number of permits is the parallelism reported for this device, which caps how many
        // packages are analysed at the same time.
        val limiter = Semaphore(AntivixDevicePerformanceV42.parallelism(applicationContext))

        // Each package is analysed, cached in AppScanCache and counted by PendingPackageScanTask.
        coroutineScope {
            // coroutineScope suspends until all child work is finished, and if one child fails it
            // cancels the others.
            scanPendingPackages(packages, limiter, this@AppsViewModel, completed, publishToUi, total, quickScanner)
        }

        if (publishToUi) {
            // The debounced job is cancelled and the remaining batch is flushed directly.
            // flushPendingUiUpdates sets isIncrementalScanning to true, so a delayed flush running
            // after the final update below would switch scanning back on.
            synchronized(uiFlushLock) {
                uiFlushJob?.cancel()
                uiFlushJob = null
            }
            flushPendingUiUpdates()

            // Progress is forced to total/total, and the status text differs for zero packages and
            // for a count of checked packages.
            _uiState.value = _uiState.value.copy(
                isIncrementalScanning = false,
                scanCompleted = total,
                scanTotal = total,
                scanStatus = if (total == 0) {
                    "Tüm kurulu uygulamalar güncel."
                } else {
                    "Hızlı tarama tamamlandı • $total uygulama kontrol edildi."
                }
            )
        }
    }

    /**
     * Can be called from many scan coroutines at once. It records the app and the latest progress,
     * then makes sure a flush is scheduled.
     */
    internal fun publishScannedApp(app: InstalledAppInfo, completed: Int, total: Int) {
        pendingUiUpdates[app.packageName] = app
        latestUiCompleted.set(completed)
        latestUiTotal.set(total)
        scheduleUiFlush()
    }

    /**
     * Starts at most one flush job at a time. Several publishes arriving while a job is active are
     * merged into that job's batch.
     */
    private fun scheduleUiFlush() {
        synchronized(uiFlushLock) {
            // An active job will still flush this entry, because it takes its snapshot after its
            // delay.
            if (uiFlushJob?.isActive == true) return
            uiFlushJob = viewModelScope.launch {
                // 90 ms debounce: twenty apps finishing within that window produce one state
                // emission instead of twenty.
                delay(90)
                flushPendingUiUpdates()
                // The reference is cleared before the emptiness check. Entries that arrived after
                // the snapshot was taken therefore start a fresh job instead of waiting for the
                // next publish.
                synchronized(uiFlushLock) { uiFlushJob = null }
                if (pendingUiUpdates.isNotEmpty()) scheduleUiFlush()
            }
        }
    }

    /**
     * Moves pending results into the app list and updates the progress fields.
     */
    private fun flushPendingUiUpdates() {
        if (pendingUiUpdates.isEmpty()) return

        val updates = linkedMapOf<String, InstalledAppInfo>()
        pendingUiUpdates.entries.forEach {
            // The conditional remove only succeeds if the value is still the one read. If a newer
            // result for the package was stored meanwhile, it stays pending for the next flush and
            // is not lost.
            if (pendingUiUpdates.remove(it.key, it.value)) updates[it.key] = it.value
        }
        if (updates.isEmpty()) return

        val current = _uiState.value
        // Only apps already in the list are replaced, and list order is kept. With apps [A, B] and
        // updates {B: B2}, the result is [A, B2]. An update for a package not in the list is
        // dropped.
        val updatedApps = current.apps.map { updates[it.packageName] ?: it }
        val completed = latestUiCompleted.get()
        val total = latestUiTotal.get()

        // Every flush marks scanning as active, with progress shown as completed/total.
        _uiState.value = current.copy(
            apps = updatedApps,
            isIncrementalScanning = true,
            scanCompleted = completed,
            scanTotal = total,
            scanStatus = "Hızlı tarama… $completed/$total"
        )
    }

    /**
     * Runs the full per-package analysis. Each stage runs under runCatching with a neutral
     * fallback, so a failing stage leaves the other findings intact instead of failing the whole
     * package.
     */
    internal suspend fun analyzePackage(
        applicationInfo: ApplicationInfo,
        packageInfo: PackageInfo,
        quickScanner: AntivixInstalledQuickV47
    ): InstalledAppInfo {
        val packageName = applicationInfo.packageName
        val attackSurfaceInfo = runCatching {
            buildAttackSurfaceInfo(packageInfo)
        }.getOrElse {
            // A zeroed attack surface with no matches or components, used when component
            // inspection throws.
            AppAttackSurfaceInfo(0,0,0,0,0,0,0,0,0,0,0, emptyList(), emptyList())
        }

        val integrityInfo = runCatching {
            buildIntegrityInfo(packageName, packageInfo)
        }.getOrElse {
            // The fallback still keeps the install and update times, which come straight from
            // PackageInfo.
            AppIntegrityInfo(
                firstInstallTime = packageInfo.firstInstallTime,
                lastUpdateTime = packageInfo.lastUpdateTime,
                installerPackageName = null,
                signingCertificateSha256 = emptyList(),
                hasMultipleSigners = false
            )
        }

        // requestedPermissions is null when the package declares none, and this becomes an empty
        // list.
        val requestedPermissions = packageInfo.requestedPermissions?.toList().orEmpty()
        val grantedPermissions = runCatching {
            getGrantedPermissions(packageInfo, requestedPermissions)
        }.getOrDefault(emptyList())
        val permissionFindings = runCatching {
            AppPermissionAnalyzer.analyze(requestedPermissions, grantedPermissions)
        }.getOrDefault(emptyList())
        // A permission counts as sensitive when a finding rates it MEDIUM, HIGH or CRITICAL,
        // compared by enum name. Duplicates are removed.
        val sensitivePermissions = permissionFindings
            .filter { it.risk.name == "MEDIUM" || it.risk.name == "HIGH" || it.risk.name == "CRITICAL" }
            .map { it.permission }
            .distinct()

        val privacyAssessments = runCatching {
            privacyAnalyzer.analyze(requestedPermissions)
        }.getOrDefault(emptyList())

        val staticSignals = runCatching {
            buildStaticSignals(applicationInfo, requestedPermissions)
        }.getOrDefault(emptyList())

        val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

        // De-duplicated signals are the ones used for behaviour analysis and the ones stored on
        // the result.
        val uniqueStaticSignals = staticSignals.distinct()

        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // If behaviour analysis throws, the app gets risk 0 with no signals.
        val behaviorAssessment = runCatching {
            AppBehaviorAnalyzer.analyze(requestedPermissions, uniqueStaticSignals, isDebuggable, applicationInfo.targetSdkVersion)
        }.getOrElse { AppBehaviorAssessment(0, emptyList()) }

        // Any non-blank package name makes this true, so the else branch runs only for a blank
        // name with no certificate fingerprints.
        val analysisDataAvailable =
            !packageInfo.packageName.isNullOrBlank() || integrityInfo.signingCertificateSha256.isNotEmpty()

        val threatAssessment = if (analysisDataAvailable) {
            runCatching { buildThreatAssessment(packageInfo, quickScanner) }
                .getOrElse {
                    // runCatching also captures CancellationException. Rethrowing it stops a
                    // cancelled scan from being recorded as UNABLE_TO_ANALYZE.
                    if (it is CancellationException) throw it
                    ThreatAssessment(
                        verdict = ThreatVerdict.UNABLE_TO_ANALYZE,
                        confidence = DetectionConfidence.LOW,
                        riskScore = 0,
                        evidence = listOf("Application metadata could not be fully analyzed."),
                        detectionBasis = listOf(
                            "Package visibility succeeded, but one or more analysis stages failed."
                        )
                    )
                }
        } else {
            ThreatAssessment(
                verdict = ThreatVerdict.UNABLE_TO_ANALYZE,
                confidence = DetectionConfidence.LOW,
                riskScore = 0,
                evidence = listOf(
                    "Application was discovered, but package analysis data was unavailable."
                ),
                detectionBasis = listOf("Application inventory discovery")
            )
        }

        // The score is derived from the final threat, behaviour, privacy, permission and
        // attack-surface results, including any fallback values.
        val securityScore = buildAppSecurityScore(
            threatAssessment,
            behaviorAssessment,
            privacyAssessments,
            permissionFindings,
            attackSurfaceInfo
        )

        return InstalledAppInfo(
            label = applicationInfo.loadLabel(packageManager).toString().ifBlank { packageName },
            packageName = packageName,
            versionName = packageInfo.versionName,
            versionCode = runCatching { getVersionCode(packageInfo) }.getOrDefault(0L),
            targetSdk = applicationInfo.targetSdkVersion,
            integrityInfo = integrityInfo,
            attackSurfaceInfo = attackSurfaceInfo,
            securityScore = securityScore,
            requestedPermissionCount = requestedPermissions.size,
            grantedPermissionCount = grantedPermissions.size,
            declaredPermissions = requestedPermissions,
            grantedPermissions = grantedPermissions,
            sensitivePermissions = sensitivePermissions,
            permissionFindings = permissionFindings,
            privacyAssessments = privacyAssessments,
            behaviorAssessment = behaviorAssessment,
            isSystemApp = isSystemApp,
            isDebuggable = isDebuggable,
            staticSignals = uniqueStaticSignals,
            threatAssessment = threatAssessment
        )
    }

    private fun getApplicationInfo(packageName: String): ApplicationInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getApplicationInfo(packageName, 0)
        }
    }

    @Suppress("DEPRECATION")
    private fun getPackageInfo(packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(
                    (PackageManager.GET_PERMISSIONS
                            or PackageManager.GET_ACTIVITIES
                            or PackageManager.GET_SERVICES
                            or PackageManager.GET_RECEIVERS
                            or PackageManager.GET_PROVIDERS
                            or PackageManager.GET_SIGNATURES
                            or PackageManager.GET_SIGNING_CERTIFICATES).toLong()
                )
            )
        } else {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
                        or PackageManager.GET_ACTIVITIES
                        or PackageManager.GET_SERVICES
                        or PackageManager.GET_RECEIVERS
                        or PackageManager.GET_PROVIDERS
                        or PackageManager.GET_SIGNATURES
            )
        }
    }

    /**
     * Sends a fixed set of probe intents, each limited to this package, and records which of its
     * components resolve them. The URIs are only sample data that hit filters for those schemes.
     * Results are de-duplicated by type, component name and pattern.
     */
    private fun collectIntentMatches(packageName: String): List<AppIntentMatch> {
        val results = mutableListOf<AppIntentMatch>()

        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        addActivityMatches(packageName, results, launcherIntent, "Launcher entry point")

        val viewHttpIntent = Intent(Intent.ACTION_VIEW, "https://example.com".toUri())
        addActivityMatches(packageName, results, viewHttpIntent, "HTTP/HTTPS VIEW", "https://")

        val viewContentIntent = Intent(Intent.ACTION_VIEW, "content://example".toUri())
        addActivityMatches(packageName, results, viewContentIntent, "Content URI VIEW", "content://")

        val sendTextIntent = Intent(Intent.ACTION_SEND).apply { type = "text/plain" }
        addActivityMatches(packageName, results, sendTextIntent, "Text sharing", "text/plain")

        val sendImageIntent = Intent(Intent.ACTION_SEND).apply { type = "image/*" }
        addActivityMatches(packageName, results, sendImageIntent, "Image sharing", "image/*")

        val processTextIntent = Intent(Intent.ACTION_PROCESS_TEXT).apply { type = "text/plain" }
        addActivityMatches(packageName, results, processTextIntent, "Process text", "text/plain")

        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
        addActivityMatches(packageName, results, getContentIntent, "Get content", "*/*")

        val openDocIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "*/*" }
        addActivityMatches(packageName, results, openDocIntent, "Open document", "*/*")

        val dialIntent = Intent(Intent.ACTION_DIAL, "tel:123".toUri())
        addActivityMatches(packageName, results, dialIntent, "Dialer", "tel:")

        val mailIntent = Intent(Intent.ACTION_SENDTO, "mailto:test@example.com".toUri())
        addActivityMatches(packageName, results, mailIntent, "Mail handler", "mailto:")

        // These service probes carry only an action string and no data, so only components
        // declaring that action will resolve them.
        val accessibilityIntent = Intent("android.accessibilityservice.AccessibilityService")
        addServiceMatches(packageName, results, accessibilityIntent, "Accessibility service")

        val notificationIntent = Intent("android.service.notification.NotificationListenerService")
        addServiceMatches(packageName, results, notificationIntent, "Notification listener")

        val assistantIntent = Intent("android.service.voice.VoiceInteractionService")
        addServiceMatches(packageName, results, assistantIntent, "Voice interaction service")

        // These receiver probes send system broadcast actions. The package-change probes carry a
        // package: URI built from the inspected app's own name.
        val bootReceiverIntent = Intent(Intent.ACTION_BOOT_COMPLETED)
        addReceiverMatches(packageName, results, bootReceiverIntent, "Boot completed receiver")

        val userPresentIntent = Intent(Intent.ACTION_USER_PRESENT)
        addReceiverMatches(packageName, results, userPresentIntent, "User present receiver")

        val packageAddedIntent = Intent(Intent.ACTION_PACKAGE_ADDED).apply {
            data = "package:$packageName".toUri()
        }
        addReceiverMatches(packageName, results, packageAddedIntent, "Package added receiver", "package:")

        val packageRemovedIntent = Intent(Intent.ACTION_PACKAGE_REMOVED).apply {
            data = "package:$packageName".toUri()
        }
        addReceiverMatches(packageName, results, packageRemovedIntent, "Package removed receiver", "package:")

        // The key joins the three fields, for example "Activity|a.b.Main|Text sharing". The same
        // activity matched by two probes keeps one entry per pattern.
        return results
            .distinctBy { "${it.componentType}|${it.componentName}|${it.pattern}" }
    }

    /**
     * Sets the target package on the intent passed in, which changes that intent. Each caller
     * builds a fresh intent, so no probe carries over a target. ResolveInfo entries without
     * activityInfo are skipped.
     */
    private fun addActivityMatches(
        packageName: String,
        results: MutableList<AppIntentMatch>,
        intent: Intent,
        pattern: String,
        dataHint: String? = null
    ) {
        intent.`package` = packageName
        queryActivities(intent).forEach { resolveInfo ->
            val component = resolveInfo.activityInfo?.name ?: return@forEach
            results.add(
                AppIntentMatch(
                    componentName = component,
                    componentType = "Activity",
                    pattern = pattern,
                    action = intent.action.orEmpty(),
                    dataDescription = dataHint
                )
            )
        }
    }

    /**
     * Works like addActivityMatches, but for services resolved through serviceInfo, and records no
     * data description.
     */
    private fun addServiceMatches(
        packageName: String,
        results: MutableList<AppIntentMatch>,
        intent: Intent,
        pattern: String
    ) {
        intent.`package` = packageName
        queryServices(intent).forEach { resolveInfo ->
            val component = resolveInfo.serviceInfo?.name ?: return@forEach
            results.add(
                AppIntentMatch(
                    componentName = component,
                    componentType = "Service",
                    pattern = pattern,
                    action = intent.action.orEmpty()
                )
            )
        }
    }

    /**
     * Broadcast receivers resolve into ResolveInfo.activityInfo, which is why that field is read
     * here.
     */
    private fun addReceiverMatches(
        packageName: String,
        results: MutableList<AppIntentMatch>,
        intent: Intent,
        pattern: String,
        dataHint: String? = null
    ) {
        intent.`package` = packageName
        queryReceivers(intent).forEach { resolveInfo ->
            val component = resolveInfo.activityInfo?.name ?: return@forEach
            results.add(
                AppIntentMatch(
                    componentName = component,
                    componentType = "Receiver",
                    pattern = pattern,
                    action = intent.action.orEmpty(),
                    dataDescription = dataHint
                )
            )
        }
    }

    /**
     * MATCH_ALL asks the platform not to filter the result list. Android 13 and later need the
     * ResolveInfoFlags overload.
     */
    private fun queryActivities(intent: Intent): List<ResolveInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }
    }

    private fun queryServices(intent: Intent): List<ResolveInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentServices(
                intent,
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL)
        }
    }

    private fun queryReceivers(intent: Intent): List<ResolveInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryBroadcastReceivers(
                intent,
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryBroadcastReceivers(intent, PackageManager.MATCH_ALL)
        }
    }

    /**
     * A component receives the patterns whose name and type both equal its own. The type strings
     * here must match those used in buildAttackSurfaceInfo. Providers never receive patterns,
     * because no probe targets providers.
     */
    private fun attachIntentMatches(components: List<AppExportedComponent>, intentMatches: List<AppIntentMatch>): List<AppExportedComponent> {
        return components.map { component ->
            val patterns = intentMatches
                .filter { it.componentName == component.name && it.componentType == component.type }
                .map { it.pattern }
                .distinct()
            component.copy(matchedIntentPatterns = patterns)
        }
    }

    /**
     * Scores one exported component. The base weight depends on type and protection, and URI
     * grants and an "export" substring in the name add points. An unprotected Provider with URI
     * grants named "FileExportProvider" scores 45 + 15 + 5 = 65, which is HIGH. A protected
     * Activity scores 5, which is LOW.
     */
    private fun assessExportedComponent(component: AppExportedComponent): AppExportedComponent {
        var score = 0
        val reasons = mutableListOf<String>()

        if (component.isUnprotected) {
            score += when (component.type) {
                "Activity" -> 15
                "Service" -> 35
                "Receiver" -> 25
                "Provider" -> 45
                else -> 10
            }
            reasons.add("No component protection permission is declared.")
        } else {
            val permissionScore = when (component.type) {
                "Activity" -> 5
                "Service" -> 10
                "Receiver" -> 8
                "Provider" -> 12
                else -> 4
            }
            score += permissionScore
            reasons.add("Component declares an access-control permission.")
        }

        if (component.grantUriPermissions) {
            score += 15
            reasons.add("URI grant permissions are enabled.")
        }

        if (component.name.contains("export", ignoreCase = true)) {
            score += 5
            reasons.add("Component name contains an export-related indicator.")
        }

        // The score is clamped to 0–100 before the severity thresholds are applied, and a score of
        // 0 maps to INFO.
        val normalizedScore = score.coerceIn(0, 100)
        val severity = when {
            normalizedScore >= 70 -> "CRITICAL"
            normalizedScore >= 45 -> "HIGH"
            normalizedScore >= 25 -> "MEDIUM"
            normalizedScore > 0 -> "LOW"
            else -> "INFO"
        }

        // Duplicate reasons are removed before the result is stored on the copy.
        return component.copy(riskScore = normalizedScore, riskSeverity = severity, riskReasons = reasons.distinct())
    }

    /**
     * Counts components by type and ranks the exported ones. Component arrays are null when absent
     * and become empty lists. Counts and exposure use every component, while the stored lists are
     * capped.
     */
    private fun buildAttackSurfaceInfo(packageInfo: PackageInfo): AppAttackSurfaceInfo {
        val activities = packageInfo.activities?.toList().orEmpty()
        val services = packageInfo.services?.toList().orEmpty()
        val receivers = packageInfo.receivers?.toList().orEmpty()
        val providers = packageInfo.providers?.toList().orEmpty()

        // Only exported components are included. A provider counts as protected when it has a read
        // or a write permission, and it reports the read permission if present, otherwise the
        // write permission.
        val exportedComponents = buildList {
            activities.filter { it.exported }.forEach {
                add(
                    AppExportedComponent(
                        type = "Activity",
                        name = it.name,
                        permission = it.permission,
                        isUnprotected = it.permission.isNullOrBlank()
                    )
                )
            }
            services.filter { it.exported }.forEach {
                add(
                    AppExportedComponent(
                        type = "Service",
                        name = it.name,
                        permission = it.permission,
                        isUnprotected = it.permission.isNullOrBlank()
                    )
                )
            }
            receivers.filter { it.exported }.forEach {
                add(
                    AppExportedComponent(
                        type = "Receiver",
                        name = it.name,
                        permission = it.permission,
                        isUnprotected = it.permission.isNullOrBlank()
                    )
                )
            }
            providers.filter { it.exported }.forEach {
                add(
                    AppExportedComponent(
                        type = "Provider",
                        name = it.name,
                        permission = it.readPermission ?: it.writePermission,
                        isUnprotected = it.readPermission.isNullOrBlank() && it.writePermission.isNullOrBlank(),
                        grantUriPermissions = it.grantUriPermissions
                    )
                )
            }
        }

        // Intent probing is skipped when nothing is exported, because only exported components can
        // receive matched patterns. A failure during probing leaves the match list empty.
        val intentMatches = if (exportedComponents.isEmpty()) {
            emptyList()
        } else {
            runCatching { collectIntentMatches(packageInfo.packageName) }.getOrDefault(emptyList())
        }

        val exportedComponentsWithIntent = attachIntentMatches(exportedComponents, intentMatches)
        // Highest risk comes first, with ties ordered by type and then name. This keeps take(30)
        // below deterministic and focused on the riskiest components.
        val ranked = exportedComponentsWithIntent
            .map { assessExportedComponent(it) }
            .sortedWith(
                compareByDescending<AppExportedComponent> { it.riskScore }
                    .thenBy { it.type }
                    .thenBy { it.name }
            )
        val unprotected = ranked.count { it.isUnprotected }
        // Weights per unprotected exported component: activity 6, service 8, receiver 5, provider
        // 10. Two such activities, one service and one provider give 12 + 8 + 10 = 30. The sum is
        // clamped to 100 below.
        val exposureScore =
            activities.count { it.exported && it.permission.isNullOrBlank() } * 6 +
                services.count { it.exported && it.permission.isNullOrBlank() } * 8 +
                receivers.count { it.exported && it.permission.isNullOrBlank() } * 5 +
                providers.count { it.exported && it.readPermission.isNullOrBlank() && it.writePermission.isNullOrBlank() } * 10

        // intentMatchCount reports the full number of matches even though only the first 40 are
        // kept.
        return AppAttackSurfaceInfo(
            activityCount = activities.size,
            exportedActivityCount = activities.count { it.exported },
            serviceCount = services.size,
            exportedServiceCount = services.count { it.exported },
            receiverCount = receivers.size,
            exportedReceiverCount = receivers.count { it.exported },
            providerCount = providers.size,
            exportedProviderCount = providers.count { it.exported },
            unprotectedExportedCount = unprotected,
            exposureScore = exposureScore.coerceIn(0, 100),
            intentMatchCount = intentMatches.size,
            intentMatches = intentMatches.take(40),
            exportedComponents = ranked.take(30)
        )
    }

    /**
     * Failures while looking up the installer give a null installer name instead of aborting.
     * Android 11 and later use getInstallSourceInfo.
     */
    private fun buildIntegrityInfo(packageName: String, packageInfo: PackageInfo): AppIntegrityInfo {
        val installerPackageName = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull()

        val signatures = getSigningCertificateBytes(packageInfo)
        // Fingerprints are de-duplicated. hasMultipleSigners comes from the signing info on
        // Android P and later, and from the raw certificate list before that.
        val fingerprints = signatures.map { sha256Fingerprint(it) }.distinct()

        return AppIntegrityInfo(
            firstInstallTime = packageInfo.firstInstallTime,
            lastUpdateTime = packageInfo.lastUpdateTime,
            installerPackageName = installerPackageName,
            signingCertificateSha256 = fingerprints,
            hasMultipleSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.hasMultipleSigners() == true
            } else {
                signatures.size > 1
            }
        )
    }

    /**
     * On Android 9 and later, apps with several signers report apkContentsSigners. Otherwise
     * signingCertificateHistory is used, which can hold several certificates when the signing key
     * was rotated. Missing signing info yields an empty list.
     */
    private fun getSigningCertificateBytes(packageInfo: PackageInfo): List<ByteArray> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptyList()
            val signatures = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            signatures?.map { it.toByteArray() }.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.map { it.toByteArray() }.orEmpty()
        }
    }

    /**
     * Formats the digest as uppercase hex pairs joined by colons. The bytes 0x0A and 0xFF become
     * "0A:FF", and a full SHA-256 gives 32 pairs.
     */
    private fun sha256Fingerprint(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString(":") { byte -> "%02X".format(byte) }
    }

    /**
     * Requested names and their flags are parallel arrays matched by index. A missing flag entry
     * counts as not granted. Requested [A, B] with flags [GRANTED, 0] gives [A].
     */
    private fun getGrantedPermissions(packageInfo: PackageInfo, requestedPermissions: List<String>): List<String> {
        val flags = packageInfo.requestedPermissionsFlags ?: return emptyList()
        return requestedPermissions.filterIndexed { index, _ ->
            val permissionFlags = flags.getOrNull(index) ?: 0
            permissionFlags and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
        }
    }

    /**
     * PackageInfoCompat returns the long version code on every API level.
     */
    private fun getVersionCode(packageInfo: PackageInfo): Long {
        return PackageInfoCompat.getLongVersionCode(packageInfo)
    }

    /**
     * Adds one text signal for each sensitive capability found among the declared permissions.
     * Grouped checks add a single line if any permission in the group is present. The size
     * thresholds stack, so 26 declared permissions add both the 15+ and the 25+ lines.
     */
    private fun buildStaticSignals(applicationInfo: ApplicationInfo, requestedPermissions: List<String>): List<String> {
        val permissionSet = requestedPermissions.toSet()
        return buildList {
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) add("Application is marked as debuggable.")
            if (permissionSet.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")) add("Accessibility service capability declared.")
            if (permissionSet.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) add("Overlay capability declared.")
            if (permissionSet.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) add("Package installation capability declared.")
            if (permissionSet.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) add("Broad external storage management capability declared.")
            if (permissionSet.contains(Manifest.permission.QUERY_ALL_PACKAGES)) add("Broad package visibility capability declared.")

            if (permissionSet.contains(Manifest.permission.READ_SMS) ||
                permissionSet.contains(Manifest.permission.RECEIVE_SMS) ||
                permissionSet.contains(Manifest.permission.SEND_SMS)
            ) {
                add("SMS-related capability declared.")
            }

            if (permissionSet.contains(Manifest.permission.READ_CALL_LOG) ||
                permissionSet.contains(Manifest.permission.WRITE_CALL_LOG)
            ) {
                add("Call log capability declared.")
            }

            if (permissionSet.contains(Manifest.permission.READ_CONTACTS) ||
                permissionSet.contains(Manifest.permission.WRITE_CONTACTS)
            ) {
                add("Contacts access capability declared.")
            }

            if (permissionSet.contains(Manifest.permission.RECORD_AUDIO)) add("Microphone access capability declared.")
            if (permissionSet.contains(Manifest.permission.CAMERA)) add("Camera access capability declared.")

            if (permissionSet.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permissionSet.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                add("Location access capability declared.")
            }

            if (permissionSet.contains(Manifest.permission.READ_MEDIA_IMAGES) ||
                permissionSet.contains(Manifest.permission.READ_MEDIA_VIDEO) ||
                permissionSet.contains(Manifest.permission.READ_MEDIA_AUDIO)
            ) {
                add("Media access capability declared.")
            }

            if (requestedPermissions.size >= 15) add("Large permission surface: 15+ permissions declared.")
            if (requestedPermissions.size >= 25) add("Very large permission surface: 25+ permissions declared.")
        }.distinct()
    }

    private fun calculateApkSha256(applicationInfo: ApplicationInfo): String? {
        val sourceDir = applicationInfo.sourceDir
        if (sourceDir.isNullOrBlank()) return null

        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(sourceDir).use { inputStream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead <= 0) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Blends the clamped component risks by fixed weights and turns the sum into a 0–100 score,
     * where higher means less exposure. For example, threat 50, behaviour 30, privacy 60, surface
     * 20 and permission 39 give 20 + 6 + 9 + 3 + 3.9 = 41.9. toInt truncates this to 41, so the
     * score is 59, which is ELEVATED EXPOSURE.
     */
    private fun buildAppSecurityScore(
        threatAssessment: ThreatAssessment,
        behaviorAssessment: AppBehaviorAssessment,
        privacyAssessments: List<PrivacyAssessment>,
        permissionFindings: List<AppPermissionFinding>,
        attackSurfaceInfo: AppAttackSurfaceInfo
    ): AppSecurityScore {
        // Privacy uses only the single most sensitive assessment, and 0 when there are none.
        val maxPrivacyRisk = privacyAssessments.maxOfOrNull { it.sensitivity }?.coerceIn(0, 100) ?: 0
        val criticalPermissionCount = permissionFindings.count { it.risk.name == "CRITICAL" }
        val highPermissionCount = permissionFindings.count { it.risk.name == "HIGH" }
        val mediumPermissionCount = permissionFindings.count { it.risk.name == "MEDIUM" }
        // Permission weights per finding: CRITICAL 14, HIGH 8, MEDIUM 3. One critical, two high
        // and three medium findings give 14 + 16 + 9 = 39.
        val permissionRisk = (criticalPermissionCount * 14 + highPermissionCount * 8 + mediumPermissionCount * 3).coerceIn(0, 100)

        val threatRisk = threatAssessment.riskScore.coerceIn(0, 100)
        val behaviorRisk = behaviorAssessment.riskScore.coerceIn(0, 100)
        val attackSurfaceRisk = attackSurfaceInfo.exposureScore.coerceIn(0, 100)
        val totalRisk = (
            threatRisk * 0.40f +
                behaviorRisk * 0.20f +
                maxPrivacyRisk * 0.15f +
                attackSurfaceRisk * 0.15f +
                permissionRisk * 0.10f
            ).toInt()
        val normalizedScore = (100 - totalRisk).coerceIn(0, 100)
        // Without a usable threat verdict the score cannot exceed 50. A package with zero risk in
        // every part therefore still lands at 50, which is ELEVATED EXPOSURE.
        val cappedScore = if (threatAssessment.verdict == ThreatVerdict.UNABLE_TO_ANALYZE) {
            normalizedScore.coerceAtMost(50)
        } else {
            normalizedScore
        }
        val level = when {
            cappedScore >= 90 -> "LOW EXPOSURE"
            cappedScore >= 75 -> "MODERATE EXPOSURE"
            cappedScore >= 50 -> "ELEVATED EXPOSURE"
            cappedScore >= 25 -> "HIGH EXPOSURE"
            else -> "CRITICAL EXPOSURE"
        }
        // The conditions are tried in order. High threat confidence wins first. Otherwise two or
        // more HIGH or CRITICAL behaviour signals give HIGH, and permission findings together with
        // exported components give MEDIUM.
        val confidence = when {
            threatAssessment.confidence == DetectionConfidence.HIGH -> DetectionConfidence.HIGH
            behaviorAssessment.signals.count { it.severity.name == "HIGH" || it.severity.name == "CRITICAL" } >= 2 -> DetectionConfidence.HIGH
            permissionFindings.isNotEmpty() && attackSurfaceInfo.exportedComponents.isNotEmpty() -> DetectionConfidence.MEDIUM
            else -> DetectionConfidence.LOW
        }

        return AppSecurityScore(
            score = cappedScore,
            band = level,
            confidence = confidence,
            threatContribution = threatRisk,
            behaviorContribution = behaviorRisk,
            privacyContribution = maxPrivacyRisk,
            attackSurfaceContribution = attackSurfaceRisk,
            permissionContribution = permissionRisk
        )
    }

    private fun shouldRunDeepStaticAnalyzer(requestedPermissions: List<String>, isSystemApp: Boolean): Boolean {
        if (isSystemApp) return false

        val permissionSet = requestedPermissions.toSet()

        val criticalPermissions = setOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.MANAGE_EXTERNAL_STORAGE",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.BIND_DEVICE_ADMIN"
        )

        val highPrioritySignals = setOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.SEND_SMS"
        )

        val criticalMatches = permissionSet.count { it in criticalPermissions }

        return criticalMatches >= 2 || permissionSet.any { it in highPrioritySignals }
    }

    /**
     * Builds the placeholder shown before analysis. The permission and privacy parts are computed
     * from PackageInfo right away. Signing, attack surface, behaviour and threat parts stay empty,
     * and the score is 0 with the band ANALYSIS PENDING.
     */
    internal fun buildPendingAppInfo(applicationInfo: ApplicationInfo, packageInfo: PackageInfo): InstalledAppInfo {
        val packageName = packageInfo.packageName
        val requestedPermissions = packageInfo.requestedPermissions?.toList().orEmpty()
        val grantedPermissions = getGrantedPermissions(packageInfo, requestedPermissions)
        val permissionFindings = runCatching {
            AppPermissionAnalyzer.analyze(requestedPermissions, grantedPermissions)
        }.getOrDefault(emptyList())
        val sensitivePermissions = permissionFindings
            .filter { it.risk.name == "MEDIUM" || it.risk.name == "HIGH" || it.risk.name == "CRITICAL" }
            .map { it.permission }
            .distinct()
        val privacyAssessments = runCatching { privacyAnalyzer.analyze(requestedPermissions) }.getOrDefault(emptyList())
        val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        return InstalledAppInfo(
            label = applicationInfo.loadLabel(packageManager).toString().ifBlank { packageName },
            packageName = packageName,
            versionName = packageInfo.versionName,
            versionCode = getVersionCode(packageInfo),
            targetSdk = applicationInfo.targetSdkVersion,
            integrityInfo = AppIntegrityInfo(
                firstInstallTime = packageInfo.firstInstallTime,
                lastUpdateTime = packageInfo.lastUpdateTime,
                installerPackageName = null,
                signingCertificateSha256 = emptyList(),
                hasMultipleSigners = false
            ),
            attackSurfaceInfo = emptyAttackSurface(),
            securityScore = AppSecurityScore(
                score = 0,
                band = "ANALYSIS PENDING",
                confidence = DetectionConfidence.LOW,
                threatContribution = 0,
                behaviorContribution = 0,
                privacyContribution = 0,
                attackSurfaceContribution = 0,
                permissionContribution = 0
            ),
            requestedPermissionCount = requestedPermissions.size,
            grantedPermissionCount = grantedPermissions.size,
            declaredPermissions = requestedPermissions,
            grantedPermissions = grantedPermissions,
            sensitivePermissions = sensitivePermissions,
            permissionFindings = permissionFindings,
            privacyAssessments = privacyAssessments,
            behaviorAssessment = AppBehaviorAssessment(riskScore = 0, signals = emptyList()),
            isSystemApp = isSystemApp,
            isDebuggable = isDebuggable,
            staticSignals = emptyList(),
            threatAssessment = ThreatAssessment(
                verdict = ThreatVerdict.UNABLE_TO_ANALYZE,
                confidence = DetectionConfidence.LOW,
                riskScore = 0,
                evidence = listOf("Deep analysis pending."),
                detectionBasis = listOf("Application inventory discovered the package; quick signature checks have not completed yet.")
            )
        )
    }

    /**
     * Combines a persisted entry with the current PackageInfo. Permission, privacy, label and
     * version data are recomputed, while integrity, attack surface, score, static signals and the
     * threat verdict come from the cache.
     */
    private fun buildCachedAppInfo(
        applicationInfo: ApplicationInfo,
        packageInfo: PackageInfo,
        cache: AppScanCacheEntry
    ): InstalledAppInfo {
        val requestedPermissions = packageInfo.requestedPermissions?.toList().orEmpty()
        val grantedPermissions = getGrantedPermissions(packageInfo, requestedPermissions)
        val permissionFindings = runCatching {
            AppPermissionAnalyzer.analyze(requestedPermissions, grantedPermissions)
        }.getOrDefault(emptyList())
        val sensitivePermissions = permissionFindings
            .filter { it.risk.name == "MEDIUM" || it.risk.name == "HIGH" || it.risk.name == "CRITICAL" }
            .map { it.permission }
            .distinct()
        val privacyAssessments = runCatching { privacyAnalyzer.analyze(requestedPermissions) }.getOrDefault(emptyList())
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Behaviour is re-analysed from the cached static signals, because the cache entry stores
        // only the behaviour score and not the signals. If analysis throws, the cached score is
        // used with no signals.
        val behaviorAssessment = runCatching {
            AppBehaviorAnalyzer.analyze(
                requestedPermissions,
                cache.staticSignals,
                isDebuggable,
                applicationInfo.targetSdkVersion
            )
        }.getOrElse { AppBehaviorAssessment(riskScore = cache.behaviorRiskScore, signals = emptyList()) }

        return InstalledAppInfo(
            label = applicationInfo.loadLabel(packageManager).toString().ifBlank { packageInfo.packageName },
            packageName = packageInfo.packageName,
            versionName = packageInfo.versionName,
            versionCode = getVersionCode(packageInfo),
            targetSdk = applicationInfo.targetSdkVersion,
            integrityInfo = cache.integrityInfo,
            attackSurfaceInfo = cache.attackSurfaceInfo,
            securityScore = cache.securityScore,
            requestedPermissionCount = requestedPermissions.size,
            grantedPermissionCount = grantedPermissions.size,
            declaredPermissions = requestedPermissions,
            grantedPermissions = grantedPermissions,
            sensitivePermissions = sensitivePermissions,
            permissionFindings = permissionFindings,
            privacyAssessments = privacyAssessments,
            behaviorAssessment = copyRiskScoreIfNeeded(behaviorAssessment, cache.behaviorRiskScore),
            isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            isDebuggable = isDebuggable,
            staticSignals = cache.staticSignals,
            threatAssessment = cache.threatAssessment
        )
    }

    /**
     * Snapshots the expensive parts of an analysed app together with its fingerprint and the
     * current time. Only the behaviour risk score is kept, not its signals.
     */
    internal fun buildCacheEntry(packageInfo: PackageInfo, app: InstalledAppInfo): AppScanCacheEntry = AppScanCacheEntry(
        fingerprint = AppPackageFingerprint.from(packageInfo),
        scannedAt = System.currentTimeMillis(),
        integrityInfo = app.integrityInfo,
        attackSurfaceInfo = app.attackSurfaceInfo,
        securityScore = app.securityScore,
        threatAssessment = app.threatAssessment,
        staticSignals = app.staticSignals,
        behaviorRiskScore = app.behaviorAssessment.riskScore
    )

    /**
     * A zeroed attack surface used by pending placeholders.
     */
    private fun emptyAttackSurface() = AppAttackSurfaceInfo(
        activityCount = 0,
        exportedActivityCount = 0,
        serviceCount = 0,
        exportedServiceCount = 0,
        receiverCount = 0,
        exportedReceiverCount = 0,
        providerCount = 0,
        exportedProviderCount = 0,
        unprotectedExportedCount = 0,
        exposureScore = 0,
        intentMatchCount = 0,
        intentMatches = emptyList(),
        exportedComponents = emptyList()
    )

    /**
     * Keeps the cached score when re-analysis returns 0 but the cache holds more. Recomputed 0
     * with cached 35 gives 35, while recomputed 20 with cached 35 stays at 20.
     */
    private fun copyRiskScoreIfNeeded(assessment: AppBehaviorAssessment, cachedScore: Int): AppBehaviorAssessment = if (assessment.riskScore == 0 && cachedScore > 0) {
        assessment.copy(riskScore = cachedScore)
    } else {
        assessment
    }

    /**
     * Runs the quick scanner on one package and converts its result into a ThreatAssessment.
     */
    private suspend fun buildThreatAssessment(
        packageInfo: PackageInfo,
        quickScanner: AntivixInstalledQuickV47
    ): ThreatAssessment {
        val context = coroutineContext
        // The scanner polls this to stop early once the calling job is cancelled
        val quick = quickScanner.scan(packageInfo) {
            context[Job]?.isActive != false
        }
        // Throws CancellationException if the job was cancelled while scanning, so a result from
        // an aborted scan is never converted. analyzePackage rethrows that exception.
        context.ensureActive()
        return appsQuickAssessmentV47(quick)
    }
}
