package com.calteria.cyrven.ui.screens.scan

import android.net.Uri
import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.security.apk.ApkDeepStaticScanResult
import com.calteria.cyrven.security.apk.ApkManifestInfo
import com.calteria.cyrven.security.apk.ApkMetadata
import com.calteria.cyrven.security.apk.ApkScanProgressV26
import com.calteria.cyrven.security.behavior.BehaviorAnalysisResult
import com.calteria.cyrven.security.checkup.SecurityCheckupResult
import com.calteria.cyrven.security.file.FileMetadata
import com.calteria.cyrven.security.permission.PermissionAssessment
import com.calteria.cyrven.security.privacy.PrivacyAppRisk
import com.calteria.cyrven.security.privacy.PrivacyAssessment
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanResult
import com.calteria.cyrven.security.privacy.PrivacyDeviceSummary
import com.calteria.cyrven.security.privacy.PrivacyScoreResult
import com.calteria.cyrven.security.report.ThreatReport
import com.calteria.cyrven.security.score.SecurityScoreResult
import com.calteria.cyrven.security.threat.LocalThreatDetectionResult
import com.calteria.cyrven.ui.animations.CyrvenAnimationState

/**
 * Tarama ekranının durum sınıfıdır.
 *
 * Alanlar seçili dosya URI değerini, analiz sonucunu ve puanlama sonucunu taşır.
 */
data class ScanUiState(
    /** APK dosyasina ait okumayi ve incelemeyi yuruten akisin iz kaydi. */
    val apkScanProgressV26: ApkScanProgressV26? = null,
    val selectedFileUri: Uri? = null,
    val fileMetadata: FileMetadata? = null,
    val analysisResult: SecurityAnalysisResult? = null,
    val scoreResult: SecurityScoreResult? = null,
    val threatReport: ThreatReport? = null,
    val localThreatDetection: LocalThreatDetectionResult? = null,
    val deviceAppSecurityScanResult: DeviceAppSecurityScanResult? = null,
    val apkDeepStaticScanResult: ApkDeepStaticScanResult? = null,
    val apkMetadata: ApkMetadata? = null,
    val apkManifestInfo: ApkManifestInfo? = null,
    val permissionAssessments: List<PermissionAssessment> = emptyList(),
    val privacyAssessments: List<PrivacyAssessment> = emptyList(),
    val privacyScoreResult: PrivacyScoreResult? = null,
    val devicePrivacyScanResult: PrivacyDeviceScanResult? = null,
    val devicePrivacySummary: PrivacyDeviceSummary? = null,
    val devicePrivacyScore: Int? = null,
    val devicePrivacyAppRisks: List<PrivacyAppRisk> = emptyList(),
    val behaviorAnalysisResult: BehaviorAnalysisResult? = null,
    val securityCheckupResult: SecurityCheckupResult? = null,
    /** Durum geçişiyle değişen ekran animasyonu ve görsel vurgu bilgisi. */
    val animationState: CyrvenAnimationState = CyrvenAnimationState.IDLE,
    val isHashing: Boolean = false,
    val isScanning: Boolean = false,
    val isApkScanning: Boolean = false,
    val isDevicePrivacyScanning: Boolean = false,
    val isDeviceSecurityScanning: Boolean = false,
    val isBehaviorAnalyzing: Boolean = false,
    val isReportGenerating: Boolean = false,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val errorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val apkErrorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val devicePrivacyErrorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val deviceSecurityErrorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val behaviorErrorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val historyErrorMessage: String? = null,
    /** Kullanıcıya gösterilecek durumda henüz temizlenmemiş hata bilgisi. */
    val reportErrorMessage: String? = null
)
