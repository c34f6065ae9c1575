/*
 * Wraps SecurityScoreCalculator so callers get a score plus a risk band instead of a bare number.
 * Each public method calls the matching calculator method and passes the integer to createResult,
 * which clamps it and maps it to a RiskLevel.
 */
package com.calteria.cyrven.security.score

import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.security.risk.RiskLevel

class SecurityScoreService(
    private val scoreCalculator: SecurityScoreCalculator
) {

    fun calculate(
        result: SecurityAnalysisResult
    ): SecurityScoreResult {
        val score = scoreCalculator.calculateScore(result)

        return createResult(score)
    }

    fun calculate(
        result: SecurityAnalysisResult,
        additionalFindings: List<SecurityFinding>
    ): SecurityScoreResult {
        val score = scoreCalculator.calculateScore(
            result = result,
            additionalFindings = additionalFindings
        )

        return createResult(score)
    }

    fun calculateNetworkScore(
        findings: List<SecurityFinding>
    ): SecurityScoreResult {
        val score = scoreCalculator.calculateNetworkScore(findings)

        return createResult(score)
    }

    private fun createResult(
        score: Int
    ): SecurityScoreResult {
        // The calculator already clamps, but clamping again keeps the bands below valid for any
        // integer passed in.
        val safeScore = score.coerceIn(0, 100)

        return SecurityScoreResult(
            score = safeScore,
            riskLevel = when {
                // Thresholds are tested from the top down and the first match wins: 90–100 is
                // SAFE, 75–89 LOW, 50–74 MEDIUM, 25–49 HIGH and 0–24 CRITICAL. For example, 54
                // maps to MEDIUM.
                safeScore >= 90 -> RiskLevel.SAFE
                safeScore >= 75 -> RiskLevel.LOW
                safeScore >= 50 -> RiskLevel.MEDIUM
                safeScore >= 25 -> RiskLevel.HIGH
                else -> RiskLevel.CRITICAL
            }
        )
    }
}
