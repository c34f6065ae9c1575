/*
 * Turns security findings into a score from 0 to 100 by subtracting a fixed penalty per severity
 * from 100. Every public entry point funnels into the private list-based calculateScore. The input
 * is either a full analysis result, that result with extra findings appended, or a bare list for
 * the network score.
 */
package com.calteria.cyrven.security.score

import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity

class SecurityScoreCalculator {

    fun calculateScore(
        result: SecurityAnalysisResult
    ): Int {
        return calculateScore(
            findings = result.findings
        )
    }

    fun calculateScore(
        result: SecurityAnalysisResult,
        additionalFindings: List<SecurityFinding>
    ): Int {
        return calculateScore(
            findings = result.findings + additionalFindings
        )
    }

    fun calculateNetworkScore(
        findings: List<SecurityFinding>
    ): Int {
        return calculateScore(findings = findings)
    }

    private fun calculateScore(
        findings: List<SecurityFinding>
    ): Int {
        // Findings with affectsScore false are dropped here, so they never cost points.
        val relevantFindings = findings.filter { finding ->
            finding.affectsScore
        }

        if (relevantFindings.isEmpty()) {
            return 100
        }

        val penalty = relevantFindings.sumOf { finding ->
            severityPenalty(finding.severity)
        }

        // Example: one HIGH (22) and two MEDIUM (12 each) give 100 − 46 = 54. Three CRITICAL give
        // a penalty of 120, so the result is clamped to 0.
        return (100 - penalty).coerceIn(0, 100)
    }

    private fun severityPenalty(
        severity: SecuritySeverity
    ): Int {
        // Each listed severity has its own branch. SAFE costs nothing, so a list of only SAFE
        // findings still scores 100.
        return when (severity) {
            SecuritySeverity.SAFE -> 0

            SecuritySeverity.LOW -> 5

            SecuritySeverity.MEDIUM -> 12

            SecuritySeverity.HIGH -> 22

            SecuritySeverity.CRITICAL -> 40

            SecuritySeverity.UNKNOWN -> 3
        }
    }
}
