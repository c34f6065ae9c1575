/*
 * Combines a security checkup result and a network analysis into one device overview. Both scores
 * are clamped to 0..100, blended into an overall score, and mapped to a risk level by threshold.
 * App counts and other figures pass through, with negatives raised to zero and the privacy score
 * clamped to 0..100.
 */
package com.calteria.cyrven.security.checkup

import com.calteria.cyrven.security.network.NetworkSecurityResult
import com.calteria.cyrven.security.risk.RiskLevel
import com.calteria.cyrven.security.score.SecurityScoreCalculator
import kotlin.math.roundToInt

class DeviceOverallSecurityScoreCalculator(
    private val securityScoreCalculator: SecurityScoreCalculator = SecurityScoreCalculator()
) {
    /**
     * Every count argument defaults to zero, so a caller that passes only the two results gets an
     * overview whose app and checkup counters are all zero.
     */
    fun calculate(
        checkupResult: SecurityCheckupResult,
        networkResult: NetworkSecurityResult,
        scannedAppCount: Int = 0,
        cleanAppCount: Int = 0,
        maliciousAppCount: Int = 0,
        suspiciousAppCount: Int = 0,
        unableToAnalyzeAppCount: Int = 0,
        devicePrivacyScore: Int = 0,
        checkupWarningCount: Int = 0,
        checkupRiskCount: Int = 0,
        appScanDurationMillis: Long = 0L
    ): DeviceSecurityOverview {
        val checkupScore = checkupResult.overallScore.coerceIn(0, 100)
        // The network score is computed from the raw findings list, not read from the network
        // result; for example, checkup 80 and network 60 blend to 52 + 21 = 73.
        val networkScore = securityScoreCalculator
            .calculateNetworkScore(networkResult.findings)
            .coerceIn(0, 100)
        // Weighted blend: checkup 65%, network 35%.
        val overallScore = ((checkupScore * 0.65) + (networkScore * 0.35))
            .roundToInt()
            .coerceIn(0, 100)

        // timestamp is the wall-clock time of this calculation, not the time the scans
        // ran.
        return DeviceSecurityOverview(
            timestamp = System.currentTimeMillis(),
            overallScore = overallScore,
            riskLevel = riskLevelFor(overallScore),
            checkupScore = checkupScore,
            networkScore = networkScore,
            networkFindingCount = networkResult.findings.size,
            scannedAppCount = scannedAppCount.coerceAtLeast(0),
            cleanAppCount = cleanAppCount.coerceAtLeast(0),
            maliciousAppCount = maliciousAppCount.coerceAtLeast(0),
            suspiciousAppCount = suspiciousAppCount.coerceAtLeast(0),
            unableToAnalyzeAppCount = unableToAnalyzeAppCount.coerceAtLeast(0),
            devicePrivacyScore = devicePrivacyScore.coerceIn(0, 100),
            checkupWarningCount = checkupWarningCount.coerceAtLeast(0),
            checkupRiskCount = checkupRiskCount.coerceAtLeast(0),
            appScanDurationMillis = appScanDurationMillis.coerceAtLeast(0L)
        )
    }

    /**
     * Thresholds are checked from highest down, so the first match wins: 73 fails 90 and 75 but
     * meets 50, giving MEDIUM, and any score below 25 is CRITICAL.
     */
    private fun riskLevelFor(score: Int): RiskLevel {
        return when {
            score >= 90 -> RiskLevel.SAFE
            score >= 75 -> RiskLevel.LOW
            score >= 50 -> RiskLevel.MEDIUM
            score >= 25 -> RiskLevel.HIGH
            else -> RiskLevel.CRITICAL
        }
    }
}
