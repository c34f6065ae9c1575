/*
 * Bundles the item list with overall status, score, and warning and risk counts.
 */
package com.calteria.cyrven.security.checkup

data class SecurityCheckupResult(
    val overallStatus: CheckupStatus,
    val overallScore: Int,
    val items: List<SecurityCheckupItem>,
    val warningCount: Int,
    val riskCount: Int
)
