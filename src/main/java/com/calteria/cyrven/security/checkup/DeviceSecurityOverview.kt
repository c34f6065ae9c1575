/*
 * Holds one immutable snapshot of a device security assessment. It carries an overall score, a
 * risk level, per-area scores, and counts of scanned apps by outcome and of checkup findings; the
 * app and checkup counters default to zero.
 */
package com.calteria.cyrven.security.checkup

import com.calteria.cyrven.security.risk.RiskLevel

data class DeviceSecurityOverview(
    val timestamp: Long,
    val overallScore: Int,
    val riskLevel: RiskLevel,
    val checkupScore: Int,
    val networkScore: Int,
    val networkFindingCount: Int,
    val scannedAppCount: Int = 0,
    val cleanAppCount: Int = 0,
    val maliciousAppCount: Int = 0,
    val suspiciousAppCount: Int = 0,
    val unableToAnalyzeAppCount: Int = 0,
    
    val devicePrivacyScore: Int = 0,
    val checkupWarningCount: Int = 0,
    val checkupRiskCount: Int = 0,
    val appScanDurationMillis: Long = 0
)
