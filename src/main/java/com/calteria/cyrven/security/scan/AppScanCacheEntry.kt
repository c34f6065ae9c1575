/*
 * Holds one app's stored scan results together with the package fingerprint they came from and
 * when the scan ran.
 */
package com.calteria.cyrven.security.scan

import com.calteria.cyrven.ui.screens.AppAttackSurfaceInfo
import com.calteria.cyrven.ui.screens.AppIntegrityInfo
import com.calteria.cyrven.ui.screens.AppSecurityScore
import com.calteria.cyrven.ui.screens.ThreatAssessment

/**
 * As a data class, two entries are equal only when every field, including the signal list,
 * matches.
 */
data class AppScanCacheEntry(
    val fingerprint: AppPackageFingerprint,
    val scannedAt: Long,
    val integrityInfo: AppIntegrityInfo,
    val attackSurfaceInfo: AppAttackSurfaceInfo,
    val securityScore: AppSecurityScore,
    val threatAssessment: ThreatAssessment,
    val staticSignals: List<String>,
    val behaviorRiskScore: Int,
)
