/*
 * Holds one app's numeric privacy score, risk level and reason texts.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyAppRisk(
    val packageName: String,
    val appName: String,
    val score: Int,
    val riskLevel: PrivacyRiskLevel,
    val reasons: List<String>
)
