/*
 * Turns an analysis result into a ThreatReport by ordering its findings from most to least severe
 * and taking the top finding's severity as the overall severity; it holds no state.
 */
package com.calteria.cyrven.security.report

import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.threat.ThreatIntelligenceResult

class ThreatReportGenerator {

    fun generate(
        result: SecurityAnalysisResult,
        threatIntelligence: ThreatIntelligenceResult? = null,
    ): ThreatReport {

        // The arguments are swapped so that higher weights come first, and sortedWith is stable,
        // so findings of equal severity keep their input order; for example, LOW, CRITICAL,
        // UNKNOWN becomes CRITICAL, LOW, UNKNOWN.
        val sortedFindings = result.findings.sortedWith { first, second ->
            compareValues(
                severityWeight(second.severity),
                severityWeight(first.severity),
            )
        }

        return ThreatReport(
            target = result.target,
            status = result.status,
            findings = sortedFindings,
            overallSeverity = sortedFindings.firstOrNull()?.severity,
            generatedAt = System.currentTimeMillis(),
            threatIntelligence = threatIntelligence,
        )
    }

    private fun severityWeight(severity: SecuritySeverity): Int {
        return when (severity) {
            SecuritySeverity.CRITICAL -> 5
            SecuritySeverity.HIGH -> 4
            SecuritySeverity.MEDIUM -> 3
            SecuritySeverity.LOW -> 2
            SecuritySeverity.SAFE -> 1
            SecuritySeverity.UNKNOWN -> 0
        }
    }
}
