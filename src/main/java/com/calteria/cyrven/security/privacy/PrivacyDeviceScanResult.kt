/*
 * Immutable snapshot of one device scan: per-app details and risk scores, aggregate counts and a
 * per-category device summary.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyDeviceScanResult(
    val apps: List<PrivacyAppInfo>,
    val appRisks: List<PrivacyAppRisk>,
    val visibleAppCount: Int,
    val sensitiveAppCount: Int,
    val highestSensitivity: Int,
    val isPackageVisibilityLimited: Boolean,
    val deviceSummary: PrivacyDeviceSummary
)
