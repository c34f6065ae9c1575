/*
 * Aggregate figures over the scan history. The score fields are null when no scan carried a score.
 */
package com.calteria.cyrven.security.report

data class SecurityReport(

    val totalScans: Int,

    val latestSecurityScore: Int?,

    val previousSecurityScore: Int?,

    val scoreChange: Int?,

    val averageSecurityScore: Int?,

    val criticalFindings: Int,

    val highFindings: Int,

    val otherFindings: Int,

    val privacyRiskCount: Int,

    val behaviorRiskCount: Int,

    val networkRiskCount: Int

) {

    /**
     * Sums the critical, high and other finding buckets.
     */
    val totalKnownRiskyFindings: Int
        get() = criticalFindings + highFindings + otherFindings
}
