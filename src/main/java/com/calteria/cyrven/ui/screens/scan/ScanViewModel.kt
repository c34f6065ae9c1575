/*
 * Drives a scan screen. It hashes and analyzes a file the user picks, with extra APK steps; it
 * runs device privacy and security checkups in parallel with a scan of installed apps; and it
 * writes finished scans to scan history. All results flow into one MutableStateFlow of ScanUiState
 * that the UI observes, and background work runs on Dispatchers.IO inside viewModelScope. File
 * scans are tied to a generation counter and their launching Job, so a newer selection or a
 * cancellation stops an older scan from writing state. The checkup path combines the checkup
 * runner's result with installed-app counts into a device-wide result for
 * GlobalDeviceSecurityStore, and file scans push their score to GlobalSecurityScoreStore.
 */
package com.calteria.cyrven.ui.screens.scan

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.security.apk.AntivixApkVerdictV25
import com.calteria.cyrven.security.apk.AntivixHashProgressV26
import com.calteria.cyrven.security.apk.ApkDeepStaticAnalyzer
import com.calteria.cyrven.security.apk.ApkScanProgressV26
import com.calteria.cyrven.security.apk.ApkScanService
import com.calteria.cyrven.security.behavior.StaticBehaviorAnalyzer
import com.calteria.cyrven.security.checkup.CheckupStatus
import com.calteria.cyrven.security.checkup.DeviceOverallSecurityScoreCalculator
import com.calteria.cyrven.security.checkup.DeviceSecurityCheckupResult
import com.calteria.cyrven.security.checkup.DeviceSecurityCheckupRunner
import com.calteria.cyrven.security.checkup.GlobalDeviceSecurityStore
import com.calteria.cyrven.security.checkup.SecurityCheckupEngine
import com.calteria.cyrven.security.file.FileHasher
import com.calteria.cyrven.security.file.FileMetadata
import com.calteria.cyrven.security.file.FileScanService
import com.calteria.cyrven.security.network.AndroidNetworkAnalyzer
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanner
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanResult
import com.calteria.cyrven.security.privacy.PrivacyScoreCalculator
import com.calteria.cyrven.security.report.ThreatReportGenerator
import com.calteria.cyrven.security.score.GlobalSecurityScoreStore
import com.calteria.cyrven.security.score.SecurityScoreCalculator
import com.calteria.cyrven.security.score.SecurityScoreService
import com.calteria.cyrven.security.threat.ApkStaticAnalyzer
import com.calteria.cyrven.security.threat.LocalThreatDetector
import com.calteria.cyrven.security.threat.LocalThreatIntelligenceProvider
import com.calteria.cyrven.security.threat.ThreatIntelligenceService
import com.calteria.cyrven.ui.animations.CyrvenAnimationState
import com.calteria.cyrven.ui.animations.CyrvenAnimationStateMapper
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the services below that need a Context can be built from the
 * Application, and so installed-app scanning can reach its PackageManager through getApplication.
 */
class ScanViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Job of the file scan that is currently running. It is replaced on every selection, and the
     * previous one is cancelled before the new one starts.
     */
    private var apkScanJobV25: Job? = null

    // Each new file selection bumps this so results of older scans are ignored.
    private val apkSelectionGenerationV25 = AtomicLong(0L)

    /**
     * Analyzers and services are created once per view model and reused by every scan it starts,
     * so any state they keep lives as long as the screen's view model.
     */
    private val fileHasher = FileHasher()
    private val fileScanService = FileScanService()
    private val apkScanService = ApkScanService(application)
    private val privacyDeviceScanner = PrivacyDeviceScanner(application)

    private val scoreService = SecurityScoreService(
        scoreCalculator = SecurityScoreCalculator(),
    )
    private val privacyScoreCalculator = PrivacyScoreCalculator()
    private val behaviorAnalyzer = StaticBehaviorAnalyzer()
    private val securityCheckupEngine = SecurityCheckupEngine()

    private val networkAnalyzer = AndroidNetworkAnalyzer(application)
    private val deviceOverallSecurityScoreCalculator = DeviceOverallSecurityScoreCalculator()

    /**
     * Receives the same scanner, calculator, engine and analyzer instances held in the fields
     * above, so the checkup runner and the direct calls in this class share those objects.
     */
    private val securityCheckupRunner = DeviceSecurityCheckupRunner(
        privacyDeviceScanner = privacyDeviceScanner,
        privacyScoreCalculator = privacyScoreCalculator,
        securityCheckupEngine = securityCheckupEngine,
        networkAnalyzer = networkAnalyzer,
        deviceOverallSecurityScoreCalculator = deviceOverallSecurityScoreCalculator,
    )

    private val threatReportGenerator = ThreatReportGenerator()
    private val threatIntelligenceService = ThreatIntelligenceService(
        provider = LocalThreatIntelligenceProvider(),
    )

    /**
     * Built on the DAO from CyrvenDatabase.getInstance, and used by both history writers:
     * saveDeviceCheckupToHistory and saveCurrentScanToHistory.
     */
    private val scanHistoryRepository = ScanHistoryRepository(
        dao = CyrvenDatabase.getInstance(application).scanHistoryDao(),
    )

    /**
     * Only this class writes the backing flow; the UI reads the read-only uiState view. Writes
     * from background coroutines go through update so concurrent copies do not overwrite each
     * other's fields.
     */
    private val _uiState = MutableStateFlow(ScanUiState())
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()

    /**
     * Starts a file scan. openInputStream is called for hashing and is then handed on to the file
     * scan service, so it should return a fresh stream on each call. The previous scan is
     * invalidated before its state is reset, and the new work runs in a coroutine whose Job is
     * kept for the next selection to cancel.
     */
    fun processSelectedFile(
        uri: Uri,
        fileName: String?,
        fileSize: Long?,
        mimeType: String?,
        openInputStream: () -> InputStream?,
    ) {
        // The generation is bumped before the old job is cancelled. The old coroutine's isCurrent
        // checks then fail at once, even before cancellation reaches it, because cancellation only
        // takes effect at its next suspension point.
        val scanGenerationV25 = apkSelectionGenerationV25.incrementAndGet()
        apkScanJobV25?.cancel()

        // Replaces the whole state instead of copying it, so device privacy and checkup results
        // from earlier runs are cleared too. Progress starts at 0 here, and reportScanProgressV26
        // only raises it from this point.
        _uiState.value = ScanUiState(
            apkScanProgressV26 = ApkScanProgressV26(0, "Dosya hazırlanıyor"),
            selectedFileUri = uri,
            fileMetadata = FileMetadata(
                name = fileName,
                sizeBytes = fileSize,
                mimeType = mimeType,
                sha256 = null,
            ),
            animationState = CyrvenAnimationState.SCANNING,
            isHashing = true,
        )

        // The generation captured above goes with the job, so every later write can be matched
        // against the latest selection.
        apkScanJobV25 = viewModelScope.launch(Dispatchers.IO) {
            processSelectedFileAction(uri, openInputStream, fileSize, scanGenerationV25)
        }
    }

    /**
     * Runs the device privacy scan and the installed-app threat scan together. It returns early
     * while either this scan or runSecurityCheckup is in progress, because both set
     * isDevicePrivacyScanning.
     */
    fun scanDevicePrivacy() {
        if (_uiState.value.isDevicePrivacyScanning) {
            return
        }

        // Clears the previous privacy results and raises both busy flags, since the app threat
        // scan runs alongside the privacy scan and its result is written in the same update.
        _uiState.value = _uiState.value.copy(
            devicePrivacyScanResult = null,
            devicePrivacySummary = null,
            devicePrivacyScore = null,
            devicePrivacyAppRisks = emptyList(),
            isDevicePrivacyScanning = true,
            isDeviceSecurityScanning = true,
            devicePrivacyErrorMessage = null,
            deviceSecurityErrorMessage = null,
        )

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Suspends until both parallel scans finish. An exception from either one is
                // rethrown here and handled by the catch below, which clears both busy flags.
                val deviceSecurityResult = scanDevicePrivacyAndThreats()

                val privacyResult = deviceSecurityResult.first
                val appSecurityResult = deviceSecurityResult.second
                // The numeric device privacy score is computed here from the raw scan result
                // rather than by the scanner itself.
                val score = privacyScoreCalculator.calculateDeviceScore(privacyResult)

                _uiState.update { current -> current.copy(
                    isDevicePrivacyScanning = false,
                    isDeviceSecurityScanning = false,
                    devicePrivacyScanResult = privacyResult,
                    devicePrivacySummary = privacyResult.deviceSummary,
                    devicePrivacyScore = score,
                    devicePrivacyAppRisks = privacyResult.appRisks,
                    devicePrivacyErrorMessage = null,
                    deviceAppSecurityScanResult = appSecurityResult,
                    deviceSecurityErrorMessage = null,
                ) }

                // Has to run after the update above, because it reads devicePrivacyScore back from
                // the state. Called earlier, it would evaluate the checkup without the new score.
                recalculateSecurityCheckup()
            } catch (error: Exception) {
                // On failure the same error message goes into both error fields; only the fallback
                // texts differ, for when the exception has no message.
                _uiState.update { it.copy(
                    isDevicePrivacyScanning = false,
                    isDeviceSecurityScanning = false,
                    devicePrivacyErrorMessage = error.message
                        ?: "Cihaz gizlilik taraması sırasında bir hata oluştu.",
                    deviceSecurityErrorMessage = error.message
                        ?: "Cihaz uygulama güvenlik taraması sırasında bir hata oluştu.",
                ) }
            }
        }
    }

    /**
     * Full device checkup. It shares the isDevicePrivacyScanning guard with scanDevicePrivacy so
     * the two device scans cannot overlap, and it also clears the last checkup result and shows
     * the SCANNING animation while it works.
     */
    fun runSecurityCheckup() {
        if (_uiState.value.isDevicePrivacyScanning) {
            return
        }

        _uiState.value = _uiState.value.copy(
            devicePrivacyScanResult = null,
            devicePrivacySummary = null,
            devicePrivacyScore = null,
            devicePrivacyAppRisks = emptyList(),
            securityCheckupResult = null,
            animationState = CyrvenAnimationState.SCANNING,
            isDevicePrivacyScanning = true,
            isDeviceSecurityScanning = true,
            devicePrivacyErrorMessage = null,
            deviceSecurityErrorMessage = null,
        )

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The checkup runner and the installed-app threat scan run in parallel; see
                // runSecurityCheckupAndThreatScan.
                val result = runSecurityCheckupAndThreatScan()

                val checkupResult = result.first
                val appSecurityResult = result.second

                // Risks outrank warnings. For example, riskCount 0 and warningCount 2 give
                // SUSPICIOUS, while riskCount 1 gives THREAT whatever the warning count.
                val animationState = when {
                    checkupResult.securityCheckupResult.riskCount > 0 -> CyrvenAnimationState.THREAT
                    checkupResult.securityCheckupResult.warningCount > 0 -> CyrvenAnimationState.SUSPICIOUS
                    else -> CyrvenAnimationState.SAFE
                }

                _uiState.update { it.copy(
                    isDevicePrivacyScanning = false,
                    isDeviceSecurityScanning = false,
                    devicePrivacyScanResult = checkupResult.privacyScanResult,
                    deviceAppSecurityScanResult = appSecurityResult,
                    devicePrivacySummary = checkupResult.privacyScanResult.deviceSummary,
                    devicePrivacyScore = checkupResult.devicePrivacyScore,
                    devicePrivacyAppRisks = checkupResult.privacyScanResult.appRisks,
                    securityCheckupResult = checkupResult.securityCheckupResult,
                    animationState = animationState,
                    devicePrivacyErrorMessage = null,
                    deviceSecurityErrorMessage = null,
                ) }

                // Combines the checkup, network result, privacy score and the app scan counts into
                // one device-wide result. This happens after the UI update, so the screen shows
                // the checkup before the combined score is computed.
                val connectedOverallResult = deviceOverallSecurityScoreCalculator.calculate(
                    checkupResult = checkupResult.securityCheckupResult,
                    networkResult = checkupResult.networkResult,
                    scannedAppCount = appSecurityResult.scannedAppCount,
                    cleanAppCount = appSecurityResult.cleanCount,
                    maliciousAppCount = appSecurityResult.maliciousCount,
                    suspiciousAppCount = appSecurityResult.suspiciousCount,
                    unableToAnalyzeAppCount = appSecurityResult.unableToAnalyzeCount,
                    devicePrivacyScore = checkupResult.devicePrivacyScore,
                    checkupWarningCount = checkupResult.securityCheckupResult.warningCount,
                    checkupRiskCount = checkupResult.securityCheckupResult.riskCount,
                    appScanDurationMillis = appSecurityResult.durationMillis,
                )

                // Publishes the combined result to the process-wide store, outside this view
                // model's state.
                GlobalDeviceSecurityStore.update(connectedOverallResult)

                // History errors are caught inside saveDeviceCheckupToHistory and only set
                // historyErrorMessage, so a failed save does not turn a finished checkup into the
                // ERROR state below.
                saveDeviceCheckupToHistory(
                    checkupResult = checkupResult,
                )
            } catch (error: Exception) {
                // Any failure in the runner, the app scan, the score calculation or the store
                // update lands here and sets the ERROR animation. Results cleared at the start
                // stay cleared.
                _uiState.update { it.copy(
                    isDevicePrivacyScanning = false,
                    isDeviceSecurityScanning = false,
                    securityCheckupResult = null,
                    animationState = CyrvenAnimationState.ERROR,
                    devicePrivacyErrorMessage = error.message
                        ?: "Security Checkup sırasında bir hata oluştu.",
                    deviceSecurityErrorMessage = error.message
                        ?: "Cihaz uygulama güvenlik taraması sırasında bir hata oluştu.",
                ) }
            }
        }
    }

    /**
     * Writes one SECURITY_CHECKUP row built from the checkup result. File-related columns are
     * null, and criticalRiskCount is fixed at 0.
     */
    private suspend fun saveDeviceCheckupToHistory(
        checkupResult: DeviceSecurityCheckupResult,
    ) {
        val securityCheckup = checkupResult.securityCheckupResult

        val overallStatus = securityCheckup.overallStatus

        // The when is exhaustive over CheckupStatus and is used as a value, so adding a new status
        // fails to compile until a mapping is added here.
        val riskLevel = when (overallStatus) {
            CheckupStatus.PASSED -> "LOW"
            CheckupStatus.WARNING -> "MEDIUM"
            CheckupStatus.RISK -> "HIGH"
            CheckupStatus.NOT_ANALYZED -> "UNKNOWN"
        }

        // findingCount counts warnings and risks together, while highRiskCount holds risks only.
        // For example, 3 warnings and 1 risk store 4 and 1.
        val riskCount = securityCheckup.warningCount + securityCheckup.riskCount

        val createdAtMillis = System.currentTimeMillis()

        // Builds text such as "Checkup Score: 72/100 • Status: WARNING • Warnings: 3 • Risks: 0".
        val explanation = buildString {
            append("Checkup Score: ")
            append(securityCheckup.overallScore)
            append("/100")
            append(" • Status: ")
            append(securityCheckup.overallStatus.name)
            append(" • Warnings: ")
            append(securityCheckup.warningCount)
            append(" • Risks: ")
            append(securityCheckup.riskCount)
        }

        val devicePrivacyScore = checkupResult.devicePrivacyScore
        val securityCheckupScore = securityCheckup.overallScore
        val securityCheckupStatus = securityCheckup.overallStatus.name
        val securityCheckupRiskCount = securityCheckup.riskCount

        try {
            scanHistoryRepository.insertScan(
                ScanHistoryEntity(
                    timestamp = createdAtMillis,
                    eventType = "SECURITY_CHECKUP",
                    severity = riskLevel,
                    title = "Device Security Checkup",
                    description = "Cihaz güvenlik checkup analizi tamamlandı.",
                    result = explanation,
                    fileName = null,
                    fileSizeBytes = null,
                    mimeType = null,
                    sha256 = null,
                    securityScore = null,
                    riskLevel = riskLevel,
                    privacyScore = devicePrivacyScore,
                    behaviorRisk = null,
                    checkupScore = securityCheckupScore,
                    checkupStatus = securityCheckupStatus,
                    findingCount = riskCount,
                    highRiskCount = securityCheckupRiskCount,
                    criticalRiskCount = 0,
                ),
            )

            // A successful save clears historyErrorMessage, including any message set before this save.
            _uiState.update { it.copy(
                historyErrorMessage = null,
            ) }
        } catch (error: Exception) {
            // A failed insert is reported through historyErrorMessage only; the checkup result
            // already shown stays in place.
            _uiState.update { it.copy(
                historyErrorMessage = error.message
                    ?: "Security Checkup geçmişe kaydedilemedi.",
            ) }
        }
    }

    /**
     * Advances the animation once the UI reports that an animation ended: SAFE goes to IDLE,
     * CONTAINING goes to NEUTRALIZED, and ERROR and NEUTRALIZED go to IDLE. Other states, such as
     * SCANNING, SUSPICIOUS and THREAT, are left as they are, so a threat result stays on screen
     * until acted on.
     */
    fun onAnimationFinished() {
        _uiState.value = when (_uiState.value.animationState) {
            CyrvenAnimationState.SAFE -> _uiState.value.copy(
                animationState = CyrvenAnimationState.IDLE,
            )

            CyrvenAnimationState.CONTAINING -> _uiState.value.copy(
                animationState = CyrvenAnimationState.NEUTRALIZED,
            )

            CyrvenAnimationState.ERROR,
            CyrvenAnimationState.NEUTRALIZED -> _uiState.value.copy(
                animationState = CyrvenAnimationState.IDLE,
            )

            else -> _uiState.value
        }
    }

    /**
     * Only a SUSPICIOUS or THREAT result can enter CONTAINING; from there onAnimationFinished
     * moves to NEUTRALIZED and then IDLE. In the shown code this changes only animationState.
     */
    fun requestDelete() {
        val currentState = _uiState.value.animationState

        if (currentState != CyrvenAnimationState.SUSPICIOUS && currentState != CyrvenAnimationState.THREAT) {
            return
        }

        _uiState.value = _uiState.value.copy(
            animationState = CyrvenAnimationState.CONTAINING,
        )
    }

    fun cancelDelete() {
        val currentState = _uiState.value.animationState

        if (currentState == CyrvenAnimationState.SUSPICIOUS || currentState == CyrvenAnimationState.THREAT) {
            _uiState.value = _uiState.value.copy(
                animationState = currentState,
            )
        }
    }

    /**
     * Blocking scan of every installed package except this app. Each one gets a quick permission-
     * and signature-based detection, and a deeper pass for risky non-system apps. It runs on the
     * caller's thread and is called from IO coroutines here. A time budget stops the loop early,
     * and packages not reached are counted as unable to analyze.
     */
    fun scanInstalledApplicationsForThreats(): DeviceAppSecurityScanResult {
        val startedAtMillis = System.currentTimeMillis()
        // The budget is checked only before each package, so one slow package, such as hashing a
        // large APK, can push the total past 20 seconds.
        val maxScanDurationMillis = 20_000L
        val application = getApplication<Application>()
        val packageManager = application.packageManager

        // API 33 and later use the ApplicationInfoFlags overload; older releases use the int
        // overload.
        val installedApplications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(0)
        }

        // distinctBy keeps the first entry for each package name, and this app's own package is
        // never scanned.
        val applicationsToScan = installedApplications
            .asSequence()
            .distinctBy { applicationInfo ->
                applicationInfo.packageName
            }
            .filterNot { applicationInfo ->
                applicationInfo.packageName == application.packageName
            }
            .toList()

        val findings = mutableListOf<DeviceAppThreatFinding>()

        var scannedAppCount = 0
        var maliciousCount = 0
        var suspiciousCount = 0
        var unableToAnalyzeCount = 0

        for (applicationInfo in applicationsToScan) {
            // Packages left after the break are added to unableToAnalyzeCount after the loop.
            if (System.currentTimeMillis() - startedAtMillis >= maxScanDurationMillis) {
                break
            }

            try {
                val packageName = applicationInfo.packageName
                val packageInfo = getPackageInfoForScan(packageManager, packageName)

                // A package that declares no permissions yields an empty list instead of null.
                val requestedPermissions = packageInfo.requestedPermissions
                    ?.toList()
                    .orEmpty()

                val isSystemApp =
                    (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

                val isDebuggable =
                    (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

                val installerPackageName = getInstallerPackageNameForScan(
                    packageManager = packageManager,
                    packageName = applicationInfo.packageName,
                )

                val signingCertificateFingerprints = getSigningCertificateFingerprints(
                    packageInfo = packageInfo,
                )

                val basicStaticSignals = buildDeviceStaticSignals(
                    requestedPermissions = requestedPermissions,
                )

                // The first pass has no APK hash; hashing the APK file is left to the deep pass.
                val initialDetection = LocalThreatDetector.detect(
                    packageName = applicationInfo.packageName,
                    apkSha256 = null,
                    signingCertificateSha256 = signingCertificateFingerprints,
                    requestedPermissions = requestedPermissions,
                    staticSignals = basicStaticSignals,
                    installerPackageName = installerPackageName,
                    isSystemApp = isSystemApp,
                    isDebuggable = isDebuggable,
                )

                // System apps are never deep-scanned. A user app goes deep when the first pass
                // flags it, when it is debuggable, or when it has a risky permission set. For
                // example, READ_SMS with RECEIVE_BOOT_COMPLETED triggers the deep pass even if the
                // first pass found nothing.
                val shouldRunDeepScan =
                    !isSystemApp &&
                        (
                            initialDetection.malicious ||
                                initialDetection.suspicious ||
                                shouldRunDeepInstalledApkScan(
                                    requestedPermissions = requestedPermissions,
                                ) ||
                                isDebuggable
                            )

                val detection = if (shouldRunDeepScan) {
                    // The hash may be null when the APK cannot be read; detection still runs, just
                    // without it.
                    val sha256 = calculateApkSha256(
                        applicationInfo = applicationInfo,
                    )

                    // A failure in the static analyzer gives no extra signals instead of sending
                    // the whole package to the catch below.
                    val deepStaticSignals = runCatching {
                        ApkStaticAnalyzer.analyze(
                            applicationInfo = applicationInfo,
                        )
                    }.getOrDefault(emptyList())

                    // The second detection replaces the first. Basic and deep signals are merged,
                    // and distinct drops text repeated between them.
                    LocalThreatDetector.detect(
                        packageName = applicationInfo.packageName,
                        apkSha256 = sha256,
                        signingCertificateSha256 = signingCertificateFingerprints,
                        requestedPermissions = requestedPermissions,
                        staticSignals = (basicStaticSignals + deepStaticSignals)
                            .distinct(),
                        installerPackageName = installerPackageName,
                        isSystemApp = isSystemApp,
                        isDebuggable = isDebuggable,
                    )
                } else {
                    initialDetection
                }

                // Incremented only after detection completes, so a package whose lookup or
                // detection throws is counted as unable to analyze instead.
                scannedAppCount++

                when {
                    // malicious is checked first, so a detection that is both malicious and
                    // suspicious is counted once, as malicious.
                    detection.malicious -> {
                        maliciousCount++
                    }

                    detection.suspicious -> {
                        suspiciousCount++
                    }
                }

                if (detection.malicious || detection.suspicious) {
                    // The label falls back to the package name when the loaded label is blank.
                    findings += DeviceAppThreatFinding(
                        label = applicationInfo.loadLabel(packageManager).toString()
                            .ifBlank {
                                applicationInfo.packageName
                            },
                        packageName = applicationInfo.packageName,
                        verdict = if (detection.malicious) {
                            "MALICIOUS"
                        } else {
                            "SUSPICIOUS"
                        },
                        confidence = detection.confidence.name,
                        riskScore = detection.riskScore,
                        evidence = detection.evidence,
                    )
                }
            } catch (_: Exception) {
                // Any exception, for example NameNotFoundException when a package is removed
                // during the scan, counts the package as unable to analyze and moves on to the
                // next one.
                unableToAnalyzeCount++
            }
        }

        // Packages never reached before the time limit. With 150 packages, 100 scanned and 5
        // failed, 45 were skipped, so unableToAnalyzeCount becomes 50. The result is floored at 0.
        val skippedDueToTimeLimit =
            (
                applicationsToScan.size -
                    scannedAppCount -
                    unableToAnalyzeCount
                )
                .coerceAtLeast(
                    minimumValue = 0,
                )

        unableToAnalyzeCount += skippedDueToTimeLimit

        // Clean means scanned without a verdict. For example, 100 scanned with 2 malicious and 5
        // suspicious gives 93, floored at 0.
        val cleanCount = (
            scannedAppCount -
                maliciousCount -
                suspiciousCount
            )
            .coerceAtLeast(
                minimumValue = 0,
            )

        // Findings are sorted by riskScore, highest first, and ties put MALICIOUS before
        // SUSPICIOUS; only the first 20 are kept, while the counts still cover every package. The
        // duration is measured at return, including any overrun past the budget.
        return DeviceAppSecurityScanResult(
            scannedAppCount = scannedAppCount,
            maliciousCount = maliciousCount,
            suspiciousCount = suspiciousCount,
            cleanCount = cleanCount,
            unableToAnalyzeCount = unableToAnalyzeCount,
            findings = findings
                .sortedWith(
                    compareByDescending<DeviceAppThreatFinding> { finding ->
                        finding.riskScore
                    }.thenByDescending { finding ->
                        finding.verdict == "MALICIOUS"
                    },
                )
                .take(
                    n = 20,
                ),
            durationMillis = System.currentTimeMillis() - startedAtMillis,
        )
    }

    /**
     * Decides from declared permissions alone whether a non-system app gets the deep pass. A
     * single capability is not enough: overlay alone returns false, while overlay with
     * REQUEST_INSTALL_PACKAGES returns true.
     */
    private fun shouldRunDeepInstalledApkScan(
        requestedPermissions: List<String>,
    ): Boolean {
        // A set so each permission lookup is a hash check instead of a list scan.
        val permissions = requestedPermissions.toSet()

        val hasAccessibility =
            permissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")
        val hasOverlay =
            permissions.contains("android.permission.SYSTEM_ALERT_WINDOW")
        val hasInstallPackages =
            permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")
        val hasManageStorage =
            permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")
        // Any one of the three SMS permissions counts as SMS capability.
        val hasSms =
            permissions.contains("android.permission.READ_SMS") ||
                permissions.contains("android.permission.RECEIVE_SMS") ||
                permissions.contains("android.permission.SEND_SMS")
        val hasBootPersistence =
            permissions.contains("android.permission.RECEIVE_BOOT_COMPLETED")
        val hasDeviceAdmin =
            permissions.contains("android.permission.BIND_DEVICE_ADMIN")

        return (hasAccessibility && hasOverlay) ||
            (hasAccessibility && hasInstallPackages) ||
            (hasSms && hasBootPersistence) ||
            (hasInstallPackages && hasOverlay) ||
            (hasManageStorage && hasOverlay) ||
            (hasDeviceAdmin && hasAccessibility && hasOverlay) ||
            (hasSms && hasBootPersistence && hasInstallPackages)
    }

    /**
     * Asks for signing data and requested permissions in one lookup: signing certificates on API
     * 28 and later, legacy signatures before that. API 33 and later use the PackageInfoFlags
     * overload. Throws NameNotFoundException for an unknown package, which the caller counts as
     * unable to analyze.
     */
    @Suppress("DEPRECATION")
    private fun getPackageInfoForScan(
        packageManager: PackageManager,
        packageName: String,
    ) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageManager.GET_SIGNING_CERTIFICATES
                    } else {
                        PackageManager.GET_SIGNATURES
                    } or PackageManager.GET_PERMISSIONS).toLong(),
                ),
            )
        } else {
            packageManager.getPackageInfo(
                packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                } or PackageManager.GET_PERMISSIONS,
            )
        }

    /**
     * Reads the installer through getInstallSourceInfo on API 30 and later, and the legacy call
     * before that. Any exception yields null, so missing installer data does not make the app
     * count as unanalyzed.
     */
    @Suppress("DEPRECATION")
    private fun getInstallerPackageNameForScan(
        packageManager: PackageManager,
        packageName: String,
    ): String? =
        runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    packageManager.getInstallSourceInfo(packageName).installingPackageName
                }

                else -> {
                    packageManager.getInstallerPackageName(packageName)
                }
            }
        }.getOrNull()

    /**
     * Returns SHA-256 fingerprints of the app's signing certificates. On API 28 and later, a
     * missing signingInfo gives an empty list, multiple signers use apkContentsSigners, and a
     * single signer uses signingCertificateHistory, which includes rotated past certificates. One
     * MessageDigest is reused, because digest resets it after each call.
     */
    private fun getSigningCertificateFingerprints(
        packageInfo: PackageInfo,
    ): List<String> {
        val messageDigest = MessageDigest.getInstance("SHA-256")

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptyList()

            val signatures = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }.orEmpty()

            // Each certificate's encoded bytes are hashed and formatted by toHexFingerprint, and
            // identical fingerprints are kept once.
            signatures.map { signature ->
                messageDigest.digest(signature.toByteArray()).toHexFingerprint()
            }.distinct()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
                .orEmpty()
                .map { signature ->
                    messageDigest.digest(signature.toByteArray()).toHexFingerprint()
                }
                .distinct()
        }
    }

    /**
     * Streams the base APK at sourceDir through SHA-256 in 64 KiB chunks and returns lowercase hex
     * without separators, unlike the colon-separated certificate fingerprints. A blank or missing
     * path, or any read error, gives null.
     */
    private fun calculateApkSha256(
        applicationInfo: ApplicationInfo,
    ): String? =
        runCatching {
            // The return null leaves calculateApkSha256 itself from inside the lambda, which is
            // allowed because runCatching is inline.
            val apkPath = applicationInfo.sourceDir
                ?.takeIf { it.isNotBlank() }
                ?: return null

            val digest = MessageDigest.getInstance("SHA-256")

            FileInputStream(apkPath).use { inputStream ->
                val buffer = ByteArray(64 * 1024)

                while (true) {
                    val bytesRead = inputStream.read(buffer)

                    // read returns -1 at end of stream; stopping on any value at or below 0 also
                    // ends the loop then.
                    if (bytesRead <= 0) {
                        break
                    }

                    digest.update(
                        buffer,
                        0,
                        bytesRead,
                    )
                }
            }

            digest.digest().joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
        }.getOrNull()

    /**
     * Turns the same permission groups that shouldRunDeepInstalledApkScan checks into English
     * evidence lines. One line is added per capability present, and the list goes to
     * LocalThreatDetector as staticSignals.
     */
    private fun buildDeviceStaticSignals(
        requestedPermissions: List<String>,
    ): List<String> {
        val permissions = requestedPermissions.toSet()

        return buildList {
            if (permissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")) {
                add("Accessibility service capability declared.")
            }

            if (permissions.contains("android.permission.SYSTEM_ALERT_WINDOW")) {
                add("Overlay capability declared.")
            }

            if (permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                add("Package installation capability declared.")
            }

            if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                add("Broad external storage management capability declared.")
            }

            if (
                permissions.contains("android.permission.READ_SMS") ||
                permissions.contains("android.permission.RECEIVE_SMS") ||
                permissions.contains("android.permission.SEND_SMS")
            ) {
                add("SMS-related capability declared.")
            }

            if (permissions.contains("android.permission.RECEIVE_BOOT_COMPLETED")) {
                add("Boot persistence capability declared.")
            }

            if (permissions.contains("android.permission.BIND_DEVICE_ADMIN")) {
                add("Device-admin capability declared.")
            }
        }.distinct()
    }

    /**
     * Uppercase two-digit hex per byte joined by colons. For example, bytes 0x0A and 0xFF give
     * "0A:FF"; a negative Byte is printed as its unsigned value.
     */
    private fun ByteArray.toHexFingerprint(): String =
        joinToString(
            separator = ":",
        ) { byte ->
            "%02X".format(byte)
        }

    /**
     * Re-evaluates the checkup from whatever the state holds at the moment: file-scan scores,
     * behavior results and the device privacy score. Values not yet produced are passed as null.
     * Only securityCheckupResult is written.
     */
    private fun recalculateSecurityCheckup() {
        val currentState = _uiState.value

        // Null, not 0, when there is no analysis result, so the engine can tell that no scan was
        // done from a scan with no permission findings.
        val permissionFindingCount = currentState.analysisResult
            ?.findings
            ?.count { finding ->
                finding.category == SecurityFindingCategory.PERMISSION
            }

        val securityScore = currentState.scoreResult?.score
        val privacyScore = currentState.privacyScoreResult?.score
        val devicePrivacyScore = currentState.devicePrivacyScore
        val behaviorScore = currentState.behaviorAnalysisResult?.riskScore
        val behaviorSignalCount = currentState.behaviorAnalysisResult?.signals?.size

        val result = securityCheckupEngine.evaluate(
            securityScore = securityScore,
            privacyScore = privacyScore,
            devicePrivacyScore = devicePrivacyScore,
            behaviorScore = behaviorScore,
            permissionFindingCount = permissionFindingCount,
            behaviorSignalCount = behaviorSignalCount,
        )

        _uiState.update { it.copy(
            securityCheckupResult = result,
        ) }
    }

    /**
     * Saves the finished file scan from a snapshot of the state. Nothing is saved when there is no
     * file metadata. The row is typed APK_SCAN when APK metadata or manifest info is present, and
     * FILE_SCAN otherwise.
     */
    private suspend fun saveCurrentScanToHistory() {
        val currentState = _uiState.value
        val metadata = currentState.fileMetadata ?: return

        try {
            // The enum name of the risk level, or UNKNOWN when there is no score.
            val riskLevel = currentState.scoreResult?.riskLevel?.name ?: "UNKNOWN"
            val isApkScan = currentState.apkMetadata != null || currentState.apkManifestInfo != null
            val findingCount = currentState.analysisResult?.findings?.size ?: 0
            // Severity is matched by enum name, so renaming the HIGH or CRITICAL constants would
            // silently make these counts 0.
            val highSeverityFindingCount = currentState.analysisResult?.findings?.count { finding ->
                finding.severity.name == "HIGH"
            } ?: 0
            val criticalSeverityFindingCount = currentState.analysisResult?.findings?.count { finding ->
                finding.severity.name == "CRITICAL"
            } ?: 0

            scanHistoryRepository.insertScan(
                ScanHistoryEntity(
                    timestamp = System.currentTimeMillis(),
                    eventType = if (isApkScan) "APK_SCAN" else "FILE_SCAN",
                    severity = riskLevel,
                    title = if (isApkScan) "APK Security Scan" else "File Security Scan",
                    description = if (isApkScan) {
                        "APK güvenlik analizi tamamlandı."
                    } else {
                        "Dosya güvenlik analizi tamamlandı."
                    },
                    result = buildString {
                        append("Security Score: ")
                        // Without a score the text reads like "Security Score: -/100 • Risk:
                        // UNKNOWN".
                        append(currentState.scoreResult?.score ?: "-")
                        append("/100")
                        append(" • Risk: ")
                        append(riskLevel)
                        // The checkup part is appended only when a checkup result exists.
                        currentState.securityCheckupResult?.overallStatus?.name?.let {
                            append(" • Checkup: ")
                            append(it)
                        }
                    },
                    fileName = metadata.name,
                    fileSizeBytes = metadata.sizeBytes,
                    mimeType = metadata.mimeType,
                    sha256 = metadata.sha256,
                    securityScore = currentState.scoreResult?.score,
                    riskLevel = riskLevel,
                    privacyScore = currentState.privacyScoreResult?.score,
                    behaviorRisk = currentState.behaviorAnalysisResult?.riskScore,
                    checkupScore = currentState.securityCheckupResult?.overallScore,
                    checkupStatus = currentState.securityCheckupResult?.overallStatus?.name,
                    findingCount = findingCount,
                    highRiskCount = highSeverityFindingCount,
                    criticalRiskCount = criticalSeverityFindingCount,
                ),
            )

            _uiState.update { it.copy(
                historyErrorMessage = null,
            ) }
        } catch (error: Exception) {
            _uiState.update { it.copy(
                historyErrorMessage = error.message ?: "Tarama geçmişi kaydedilemedi.",
            ) }
        }
    }

    /**
     * True when the trimmed, lower-cased name ends with .apk or the MIME type is the Android
     * package type. For example, " App.APK " matches; a null name with a null MIME type does not.
     */
    private fun isApkFile(
        fileName: String?,
        mimeType: String?,
    ): Boolean {
        val normalizedName = fileName?.trim()?.lowercase()
        val normalizedMimeType = mimeType?.trim()?.lowercase()

        return normalizedName?.endsWith(".apk") == true ||
            normalizedMimeType == "application/vnd.android.package-archive"
    }

    /**
     * The file-scan pipeline: hash with progress, initial hash-only detection, generic file scan,
     * APK-only permission, deep-static and behavior analysis with a final verdict, global score,
     * threat report, checkup recalculation and history save. Before each state write it checks
     * that this scan is still current, so a superseded scan stops instead of overwriting newer
     * results.
     */
    private suspend fun processSelectedFileAction(
        uri: Uri,
        openInputStream: () -> InputStream?,
        fileSize: Long?,
        scanGenerationV25: Long
    ) {
        // Captures this coroutine's own Job so the checks below can see whether it was cancelled.
        val scanJobV25 = currentCoroutineContext()[Job]
        // Current means no newer selection has bumped the generation and this job is not
        // cancelled; a missing Job counts as active.
        fun isCurrent(): Boolean =
            scanGenerationV25 == apkSelectionGenerationV25.get() && scanJobV25?.isActive != false
        // The check runs inside update, so each write is decided on the same state value it
        // replaces; a stale scan leaves the state untouched.
        fun updateState(transform: ScanUiState.() -> ScanUiState) {
            _uiState.update { current -> if (isCurrent()) current.transform() else current }
        }
        try {
            // sha256 is null when the opener returns no stream. The hashing stream reports
            // progress through reportScanProgressV26 as it is read, with fileSize passed along for
            // the percentage.
            val sha256 = openInputStream()?.use { input ->
                fileHasher.calculateSha256(AntivixHashProgressV26.input(input, fileSize) { progress ->
                    reportScanProgressV26(scanGenerationV25, scanJobV25, progress)
                })
            }
            // Takes the metadata that processSelectedFile placed in the state; if a newer
            // selection has replaced it, isCurrent fails on the next line.
            val metadataWithHash = _uiState.value.fileMetadata?.copy(sha256 = sha256)
            if (!isCurrent()) return
            // Hashing is marked done before the null check, so even a missing-metadata run clears
            // isHashing before it reports its error.
            updateState { copy(fileMetadata = metadataWithHash, animationState = CyrvenAnimationState.SCANNING, isHashing = false, isScanning = true) }
            if (metadataWithHash == null) { if (!isCurrent()) return
                updateState { copy(animationState = CyrvenAnimationState.ERROR, isScanning = false, errorMessage = "Dosya metadata bilgisi alınamadı.") }; return }
            reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(5, "Dosya özeti inceleniyor"))

            // Hash-only detection under a "file:" prefixed name, with empty certificate,
            // permission and signal lists; the hash itself may be null.
            val initialThreatDetection = LocalThreatDetector.detect("file:${metadataWithHash.name ?: "unknown"}", metadataWithHash.sha256, emptyList(), emptyList(), emptyList())
            if (!isCurrent()) return
            updateState { copy(localThreatDetection = initialThreatDetection) }

            // The opener already used for hashing is passed on, so it must be able to supply a
            // fresh stream if the scan reads the content.
            val scanResult = fileScanService.scan(metadata = metadataWithHash, openInputStream = openInputStream)
            // A var because the APK branch appends permission and APK findings before rescoring.
            var combinedAnalysisResult = scanResult.analysisResult
            if (!isCurrent()) return
            // isScanning ends here; APK work that follows is tracked by isApkScanning and
            // isBehaviorAnalyzing instead.
            updateState { copy(analysisResult = combinedAnalysisResult, scoreResult = scanResult.scoreResult, isScanning = false) }

            // APK Özel Tarama İşlemleri
            if (isApkFile(metadataWithHash.name, metadataWithHash.mimeType)) {
                if (!isCurrent()) return
                updateState { copy(apkDeepStaticScanResult = null, animationState = CyrvenAnimationState.SCANNING, isApkScanning = true, isBehaviorAnalyzing = false, apkErrorMessage = null, behaviorErrorMessage = null) }
                reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(5, "APK bilgileri inceleniyor"))
                val apkResult = apkScanService.scan(uri)
                // The deep analyzer's 0–100 is mapped into 5–95: 50 becomes 5 + 45 = 50, and 100
                // becomes 95 with a completion label. continueScan lets the analyzer stop once the
                // scan is no longer current.
                val deepApkResult = ApkDeepStaticAnalyzer.scan(
                    context = getApplication<Application>().applicationContext,
                    uri = uri,
                    expectedSha256 = metadataWithHash.sha256,
                    sourceSizeBytes = metadataWithHash.sizeBytes,
                    onProgress = { progress -> reportScanProgressV26(scanGenerationV25, scanJobV25, progress.copy(percent = 5 + (progress.percent * 90 / 100), stage = if (progress.percent == 100) "Kod incelemesi tamamlandı" else progress.stage)) },
                    continueScan = { isCurrent() })
                reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(95, "İzinler değerlendiriliyor"))

                // Permission and APK findings are added to the generic ones, and the score is
                // recomputed over the combined list.
                combinedAnalysisResult = combinedAnalysisResult.copy(findings = combinedAnalysisResult.findings + apkResult.permissionFindings + apkResult.apkSecurityFindings)
                val finalScore = scoreService.calculate(combinedAnalysisResult)
                val privacyScoreResult = privacyScoreCalculator.calculate(apkResult.privacyAssessments)

                // Behavior analysis runs only when both metadata and manifest were parsed. Its
                // failure sets behaviorErrorMessage and yields null without stopping the scan; the
                // return in the catch leaves the whole function when the scan is stale.
                val behaviorResult = if (apkResult.metadata != null && apkResult.manifestInfo != null) {
                    if (!isCurrent()) return
                    updateState { copy(animationState = CyrvenAnimationState.SCANNING, isBehaviorAnalyzing = true) }
                    val analyzed = try {
                        behaviorAnalyzer.analyze(apkResult.metadata, apkResult.manifestInfo, apkResult.permissionAssessments)
                    } catch (e: Exception) { if (!isCurrent()) return
                        updateState { copy(behaviorErrorMessage = e.message ?: "Behavior Analysis sırasında bir hata oluştu.") }; null
                    }
                    if (!isCurrent()) return
                    updateState { copy(behaviorAnalysisResult = analyzed, isBehaviorAnalyzing = false) }
                    analyzed
                } else null

                // Permission names taken from the assessments, each kept once.
                val apkRequestedPermissions = apkResult.permissionAssessments.map { it.permission }.distinct()

                // Evidence for the verdict: the deep analyzer's findings, the string forms of APK
                // and permission findings, and any behavior signals, without duplicates.
                val apkStaticEvidence = mutableListOf<String>().apply {
                    addAll(deepApkResult.findings)
                    addAll(apkResult.apkSecurityFindings.map { it.toString() })
                    addAll(apkResult.permissionFindings.map { it.toString() })
                    addAll(behaviorResult?.signals?.map { it.toString() } ?: emptyList())
                }.distinct()
                reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(98, "Tehdit kanıtları kontrol ediliyor"))

                // The name passed is "apk:" plus the parsed package name, falling back to the file
                // name and then "unknown".
                val finalThreatDetection = AntivixApkVerdictV25.detect(
                    packageName = "apk:${apkResult.metadata?.packageName ?: metadataWithHash.name ?: "unknown"}",
                    apkSha256 = metadataWithHash.sha256,
                    signingCertificateSha256 = deepApkResult.signingCertificateSha256,
                    requestedPermissions = apkRequestedPermissions,
                    staticSignals = apkStaticEvidence,
                    deep = deepApkResult
                )
                if (!isCurrent()) return
                // Progress reaches 100 only when every step succeeded and both scores are within
                // 0..100; otherwise it stops at 99. A null behavior result fails the range test,
                // so an APK whose manifest could not be parsed ends at 99. The APK service error
                // is shown before the deep analyzer's.
                updateState { copy(
                    apkScanProgressV26 = ApkScanProgressV26(if (deepApkResult.scanned && deepApkResult.errorMessage == null && apkResult.errorMessage == null && apkResult.metadata != null && apkResult.manifestInfo != null && behaviorResult?.riskScore in 0..100 && privacyScoreResult.score in 0..100) 100 else 99, "Sonuç hazır"),
                    analysisResult = combinedAnalysisResult, scoreResult = finalScore, localThreatDetection = finalThreatDetection,
                    apkDeepStaticScanResult = deepApkResult,
                    apkMetadata = apkResult.metadata, apkManifestInfo = apkResult.manifestInfo, permissionAssessments = apkResult.permissionAssessments,
                    privacyAssessments = apkResult.privacyAssessments, privacyScoreResult = privacyScoreResult,
                    behaviorAnalysisResult = behaviorResult,
                    animationState = CyrvenAnimationStateMapper.fromRiskLevel(finalScore.riskLevel),
                    isApkScanning = false, isBehaviorAnalyzing = false,
                    apkErrorMessage = apkResult.errorMessage ?: deepApkResult.errorMessage) }
            } else { if (!isCurrent()) return
                // Files that are not APKs take their animation straight from the generic scan's
                // risk level.
                updateState { copy(animationState = CyrvenAnimationStateMapper.fromRiskLevel(scanResult.scoreResult.riskLevel)) }
            }

            // Global Skoru Güncelle
            _uiState.value.scoreResult?.let { GlobalSecurityScoreStore.update(it) }
            if (!isCurrent()) return

            // Report generation runs in its own try, so a failed report sets reportErrorMessage
            // but still lets the checkup and the history save run.
            updateState { copy(isReportGenerating = true, reportErrorMessage = null) }

            try {
                // A missing hash is passed as an empty string instead of skipping the check.
                val threatIntelligenceResult = threatIntelligenceService.checkSha256(metadataWithHash.sha256.orEmpty())
                val threatReport = threatReportGenerator.generate(
                    result = combinedAnalysisResult,
                    threatIntelligence = threatIntelligenceResult
                )
                if (!isCurrent()) return
                updateState { copy(threatReport = threatReport, isReportGenerating = false) }
            } catch (e: Exception) { if (!isCurrent()) return
                updateState { copy(threatReport = null, isReportGenerating = false, reportErrorMessage = e.message ?: "Threat Report oluşturulamadı.") }
            }

            if (!isCurrent()) return
            // Runs now that file scores and behavior results are in the state, so the checkup
            // reflects this file.
            recalculateSecurityCheckup()
            if (!isCurrent()) return
            // Saved last so the history row can include the checkup status computed just before.
            saveCurrentScanToHistory()
        } catch (e: Exception) {
            // Any unexpected failure ends here. A superseded or cancelled scan exits without
            // touching state; otherwise every busy flag is cleared along with the ERROR state.
            if (!isCurrent()) return
            updateState { copy(animationState = CyrvenAnimationState.ERROR, isHashing = false, isScanning = false, isApkScanning = false, isBehaviorAnalyzing = false, isReportGenerating = false, errorMessage = e.message ?: "Dosya analiz edilirken bir hata oluştu.") }
        }
    }

    /**
     * Applies a progress report only while its scan is current. The percent never goes backward:
     * it takes the larger of the stored and reported values, clamped to 0..100, while the stage
     * text always updates. For example, stored 60 and reported 5 keep 60 with the new stage.
     */
    private fun reportScanProgressV26(scanGenerationV25: Long, scanJobV25: Job?, progress: ApkScanProgressV26) {
        _uiState.update { current ->
            if (scanGenerationV25 != apkSelectionGenerationV25.get() || scanJobV25?.isActive == false) current
            else current.copy(apkScanProgressV26 = progress.copy(
                percent = maxOf(current.apkScanProgressV26?.percent ?: 0, progress.percent).coerceIn(0, 100),
                stage = progress.stage))
        }
    }

    /**
     * Runs the device privacy scan and the installed-app threat scan in parallel
     * on the IO dispatcher and returns both results.
     */
    private suspend fun scanDevicePrivacyAndThreats(
    ): Pair<PrivacyDeviceScanResult, DeviceAppSecurityScanResult> = coroutineScope {
        // Both scans are awaited in order. If the privacy scan fails, coroutineScope cancels the
        // app scan, but because that loop never suspends it still runs to its end before the
        // failure is rethrown.
        val privacyScanDeferred = async(Dispatchers.IO) { privacyDeviceScanner.scan() }
        val threatScanDeferred = async(Dispatchers.IO) { scanInstalledApplicationsForThreats() }
        val privacy = privacyScanDeferred.await()
        val threatScan = threatScanDeferred.await()
        privacy to threatScan
    }

    /**
     * Runs the device security checkup and the installed-app threat scan in
     * parallel on the IO dispatcher and returns both results.
     */
    private suspend fun runSecurityCheckupAndThreatScan(
    ): Pair<DeviceSecurityCheckupResult, DeviceAppSecurityScanResult> = coroutineScope {
        // The same pairing as scanDevicePrivacyAndThreats, but with the full checkup runner in
        // place of the privacy scanner; a failure in either side is rethrown to
        // runSecurityCheckup.
        val checkupDeferred = async(Dispatchers.IO) { securityCheckupRunner.run() }
        val threatScanDeferred = async(Dispatchers.IO) { scanInstalledApplicationsForThreats() }
        val checkup = checkupDeferred.await()
        val threatScan = threatScanDeferred.await()
        checkup to threatScan
    }
}
