package com.calteria.cyrven.ui.screens.scan

import android.app.Application
import android.net.Uri
import com.calteria.cyrven.security.apk.AntivixApkVerdictV25
import com.calteria.cyrven.security.apk.AntivixHashProgressV26
import com.calteria.cyrven.security.apk.ApkDeepStaticAnalyzer
import com.calteria.cyrven.security.apk.ApkScanProgressV26
import com.calteria.cyrven.security.score.GlobalSecurityScoreStore
import com.calteria.cyrven.security.threat.LocalThreatDetector
import com.calteria.cyrven.ui.animations.CyrvenAnimationState
import com.calteria.cyrven.ui.animations.CyrvenAnimationStateMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import java.io.InputStream

internal suspend fun ScanViewModel.processSelectedFileAction(
    uri: Uri,
    openInputStream: () -> InputStream?,
    fileSize: Long?,
    scanGenerationV25: Long
) {
    val scanJobV25 = currentCoroutineContext()[Job]
    // A scan is current only while its generation still matches the latest selection and its job
    // is active. A missing job counts as active.
    fun isCurrent(): Boolean =
        scanGenerationV25 == apkSelectionGenerationV25.get() && scanJobV25?.isActive != false
    fun updateState(transform: ScanUiState.() -> ScanUiState) {
        // The check runs inside the atomic update, so a scan superseded between the caller's check
        // and this write still cannot overwrite newer state.
        _uiState.update { current -> if (isCurrent()) current.transform() else current }
    }
    try {
        // If no stream opens, sha256 stays null and the scan continues with an unhashed metadata
        // copy.
        val sha256 = openInputStream()?.use { input ->
            fileHasher.calculateSha256(AntivixHashProgressV26.input(input, fileSize) { progress ->
                reportScanProgressV26(scanGenerationV25, scanJobV25, progress)
            })
        }
        // Metadata comes from the state set at selection time. Without it, the scan stops with an
        // error.
        val metadataWithHash = _uiState.value.fileMetadata?.copy(sha256 = sha256)
        if (!isCurrent()) return
        updateState { copy(fileMetadata = metadataWithHash, cyrvenAnimationState = CyrvenAnimationState.SCANNING, isHashing = false, isScanning = true) }
        if (metadataWithHash == null) { if (!isCurrent()) return
            updateState { copy(cyrvenAnimationState = CyrvenAnimationState.ERROR, isScanning = false, errorMessage = "Dosya metadata bilgisi alınamadı.") }; return }
        reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(5, "Dosya özeti inceleniyor"))

        val initialThreatDetection = LocalThreatDetector.detect("file:${metadataWithHash.name ?: "unknown"}", metadataWithHash.sha256, emptyList(), emptyList(), emptyList(), yaraMatched = false)
        if (!isCurrent()) return
        updateState { copy(threatDetection = initialThreatDetection) }

        val scanResult = fileScanService.scan(metadata = metadataWithHash, inputStreamProvider = openInputStream)
        var combinedAnalysisResult = scanResult.analysisResult
        if (!isCurrent()) return
        updateState { copy(securityAnalysisResult = combinedAnalysisResult, scoreResult = scanResult.scoreResult, isScanning = false) }

        // APK Özel Tarama İşlemleri
        if (isApkFile(metadataWithHash.name, metadataWithHash.mimeType)) {
            if (!isCurrent()) return
            updateState { copy(deepApkResult = null, cyrvenAnimationState = CyrvenAnimationState.SCANNING, isApkScanning = true, isAnalyzingBehavior = false, apkErrorMessage = null, behaviorErrorMessage = null) }
            reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(5, "APK bilgileri inceleniyor"))
            val apkResult = apkScanService.scan(uri)
            val deepApkResult = ApkDeepStaticAnalyzer.scan(
                context = getApplication<Application>().applicationContext,
                uri = uri,
                fallbackSha256 = metadataWithHash.sha256,
                fallbackSizeBytes = metadataWithHash.sizeBytes,
                onProgress = { progress -> reportScanProgressV26(scanGenerationV25, scanJobV25, progress.copy(percent = 5 + (progress.percent * 90 / 100), stage = if (progress.percent == 100) "Kod incelemesi tamamlandı" else progress.stage)) },
                isCurrent = { isCurrent() })
            reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(95, "İzinler değerlendiriliyor"))

            combinedAnalysisResult = combinedAnalysisResult.copy(findings = combinedAnalysisResult.findings + apkResult.permissionFindings + apkResult.apkSecurityFindings)
            val finalScore = scoreService.calculate(combinedAnalysisResult)
            val privacyScoreResult = privacyScoreCalculator.calculate(apkResult.privacyAssessments)

            val behaviorResult = if (apkResult.metadata != null && apkResult.manifestInfo != null) {
                if (!isCurrent()) return
                updateState { copy(cyrvenAnimationState = CyrvenAnimationState.SCANNING, isAnalyzingBehavior = true) }
                // Behavior analysis failure is not fatal: its message is recorded and the verdict
                // is built without behavior signals.
                val analyzed = try {
                    behaviorAnalyzer.analyze(apkResult.metadata, apkResult.manifestInfo, apkResult.permissionAssessments)
                } catch (e: Exception) { if (!isCurrent()) return
                    updateState { copy(behaviorErrorMessage = e.message ?: "Behavior Analysis sırasında bir hata oluştu.") }; null
                }
                if (!isCurrent()) return
                updateState { copy(behaviorAnalysisResult = analyzed, isAnalyzingBehavior = false) }
                analyzed
            } else null

            // The same permission can appear in several assessments, so duplicates are removed
            // before the verdict.
            val apkRequestedPermissions = apkResult.permissionAssessments.map { it.permission }.distinct()

            // Evidence from all analyzers is merged as strings and deduplicated, so a finding
            // reported twice counts once.
            val apkStaticEvidence = mutableListOf<String>().apply {
                addAll(deepApkResult.findings)
                addAll(apkResult.apkSecurityFindings.map { it.toString() })
                addAll(apkResult.permissionFindings.map { it.toString() })
                addAll(behaviorResult?.signals?.map { it.toString() } ?: emptyList())
            }.distinct()
            reportScanProgressV26(scanGenerationV25, scanJobV25, ApkScanProgressV26(98, "Tehdit kanıtları kontrol ediliyor"))

            val finalThreatDetection = AntivixApkVerdictV25.detect(
                packageName = "apk:${apkResult.metadata?.packageName ?: metadataWithHash.name ?: "unknown"}",
                apkSha256 = metadataWithHash.sha256,
                apkSignerSha256 = deepApkResult.signingCertificateSha256,
                requestedPermissions = apkRequestedPermissions,
                staticEvidence = apkStaticEvidence,
                yaraMatched = false,
                deepApkResult = deepApkResult
            )
            if (!isCurrent()) return
            // 100 is shown only when every APK stage produced a result without error and both
            // scores fall in 0..100. Otherwise the scan finishes at 99. A missing behavior result
            // makes the range check false. This write sets the value directly, bypassing the
            // monotonic merge.
            updateState { copy(
                apkScanProgressV26 = ApkScanProgressV26(if (deepApkResult.scanned && deepApkResult.errorMessage == null && apkResult.errorMessage == null && apkResult.metadata != null && apkResult.manifestInfo != null && behaviorResult?.riskScore in 0..100 && privacyScoreResult.score in 0..100) 100 else 99, "Sonuç hazır"),
                securityAnalysisResult = combinedAnalysisResult, scoreResult = finalScore, threatDetection = finalThreatDetection,
                deepApkResult = deepApkResult,
                apkMetadata = apkResult.metadata, apkManifestInfo = apkResult.manifestInfo, permissionAssessments = apkResult.permissionAssessments,
                privacyAssessments = apkResult.privacyAssessments, privacyScoreResult = privacyScoreResult,
                behaviorAnalysisResult = behaviorResult,
                cyrvenAnimationState = CyrvenAnimationStateMapper.fromRiskLevel(finalScore.riskLevel),
                isApkScanning = false, isAnalyzingBehavior = false,
                apkErrorMessage = apkResult.errorMessage ?: deepApkResult.errorMessage) }
        } else { if (!isCurrent()) return
            updateState { copy(cyrvenAnimationState = CyrvenAnimationStateMapper.fromRiskLevel(scanResult.scoreResult.riskLevel)) }
        }

        // Global Skoru Güncelle
        _uiState.value.scoreResult?.let { GlobalSecurityScoreStore.update(it) }
        if (!isCurrent()) return

        updateState { copy(isGeneratingThreatReport = true, threatReportErrorMessage = null) }

        // Threat report failure only clears the report and keeps the scan result.
        try {
            val threatIntelligenceResult = threatIntelligenceService.checkSha256(metadataWithHash.sha256.orEmpty())
            val threatReport = threatReportGenerator.generate(
                analysisResult = combinedAnalysisResult,
                threatIntelligenceResult = threatIntelligenceResult
            )
            if (!isCurrent()) return
            updateState { copy(threatReport = threatReport, isGeneratingThreatReport = false) }
        } catch (e: Exception) { if (!isCurrent()) return
            updateState { copy(threatReport = null, isGeneratingThreatReport = false, threatReportErrorMessage = e.message ?: "Threat Report oluşturulamadı.") }
        }

        // Checkup and history run only for the latest scan, so an abandoned scan is never saved.
        if (!isCurrent()) return
        recalculateSecurityCheckup()
        if (!isCurrent()) return
        saveCurrentScanToHistory()
    } catch (e: Exception) {
        if (!isCurrent()) return
        updateState { copy(cyrvenAnimationState = CyrvenAnimationState.ERROR, isHashing = false, isScanning = false, isApkScanning = false, isDeepScanning = false, isAnalyzingBehavior = false, isGeneratingThreatReport = false, errorMessage = e.message ?: "Dosya analiz edilirken bir hata oluştu.") }
    }
}

/**
 * Progress never moves backwards within a scan: the percent is the larger of the stored and
 * incoming value, clamped to 0..100, so a report of 5 after 40 keeps 40 but still shows the new
 * stage text. Reports from an older selection generation or a cancelled job are dropped.
 */
private fun ScanViewModel.reportScanProgressV26(scanGenerationV25: Long, scanJobV25: Job?, progress: ApkScanProgressV26) {
    _uiState.update { current ->
        if (scanGenerationV25 != apkSelectionGenerationV25.get() || scanJobV25?.isActive == false) current
        else current.copy(apkScanProgressV26 = progress.copy(
            percent = maxOf(current.apkScanProgressV26?.percent ?: 0, progress.percent).coerceIn(0, 100),
            stage = progress.stage))
    }
}
