/*
 * Maps a SecurityAnalysisResult to a single RiskLevel taken from the most severe of its findings,
 * ranked by severityWeight. An empty finding list yields SAFE.
 */
package com.calteria.cyrven.security.risk

import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity

class RiskEngine {
    fun calculateRisk(result: SecurityAnalysisResult): RiskLevel {
        if (result.findings.isEmpty()) {
            return RiskLevel.SAFE
        }

        // UNKNOWN weighs -1, so it wins only when every finding is UNKNOWN; a mix of SAFE and
        // UNKNOWN yields SAFE. On a tie, the first finding with the top weight is kept.
        val highestSeverity = result.findings
            .maxByOrNull { severityWeight(it.severity) }
            ?.severity
            ?: SecuritySeverity.UNKNOWN

        return when (highestSeverity) {
            SecuritySeverity.SAFE -> RiskLevel.SAFE
            SecuritySeverity.LOW -> RiskLevel.LOW
            SecuritySeverity.MEDIUM -> RiskLevel.MEDIUM
            SecuritySeverity.HIGH -> RiskLevel.HIGH
            SecuritySeverity.CRITICAL -> RiskLevel.CRITICAL
            SecuritySeverity.UNKNOWN -> RiskLevel.UNKNOWN
        }
    }

    private fun severityWeight(severity: SecuritySeverity): Int = when (severity) {
        SecuritySeverity.CRITICAL -> 4
        SecuritySeverity.HIGH -> 3
        SecuritySeverity.MEDIUM -> 2
        SecuritySeverity.LOW -> 1
        SecuritySeverity.SAFE -> 0
        SecuritySeverity.UNKNOWN -> -1
    }
}
