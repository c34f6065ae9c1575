/*
 * Summarizes a period's scans: score figures, their trend, and finding counts by severity and by
 * risk category.
 */
package com.calteria.cyrven.security.report

data class WeeklySecurityReport(
    val periodStart: Long,
    val periodEnd: Long,
    val totalScans: Int,
    val averageSecurityScore: Int?,
    val latestSecurityScore: Int?,
    val previousSecurityScore: Int?,
    val scoreChange: Int?,
    val criticalFindings: Int,
    val highFindings: Int,
    val otherFindings: Int,
    val privacyRiskCount: Int,
    val behaviorRiskCount: Int,
    val networkRiskCount: Int,
    val trend: SecurityTrend,
) {
    /**
     * Recomputed on each read, this sums only the severity buckets and leaves out the privacy,
     * behavior and network counts.
     */
    val totalKnownRiskyFindings: Int
        get() = criticalFindings + highFindings + otherFindings
}
