/*
 * Runs one device checkup as a fixed sequence of suspend calls: scan privacy settings, score them,
 * evaluate the checkup with that score, analyze the network, then combine everything into an
 * overall score. Each step's output feeds later steps, so the order matters.
 */
package com.calteria.cyrven.security.checkup

import com.calteria.cyrven.security.network.AndroidNetworkAnalyzer
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanner
import com.calteria.cyrven.security.privacy.PrivacyScoreCalculator

class DeviceSecurityCheckupRunner(
    private val privacyDeviceScanner: PrivacyDeviceScanner,
    private val privacyScoreCalculator: PrivacyScoreCalculator,
    private val securityCheckupEngine: SecurityCheckupEngine,
    private val networkAnalyzer: AndroidNetworkAnalyzer,
    private val deviceOverallSecurityScoreCalculator: DeviceOverallSecurityScoreCalculator
) {
    suspend fun run(): DeviceSecurityCheckupResult {
        val privacyScanResult = privacyDeviceScanner.scan()
        val devicePrivacyScore = privacyScoreCalculator.calculateDeviceScore(privacyScanResult)
        // The engine takes the privacy score, so the scan and scoring above must finish first.
        val securityCheckupResult = securityCheckupEngine.evaluate(
            devicePrivacyScore = devicePrivacyScore
        )
        // The network analysis takes no earlier result here; it only has to finish before the
        // overall calculation.
        val networkResult = networkAnalyzer.analyze()
        // No app scan runs here, so the app counts keep their default of 0.
        val deviceSecurityOverview = deviceOverallSecurityScoreCalculator.calculate(
            checkupResult = securityCheckupResult,
            networkResult = networkResult,
            devicePrivacyScore = devicePrivacyScore,
            checkupWarningCount = securityCheckupResult.warningCount,
            checkupRiskCount = securityCheckupResult.riskCount
        )

        // Each intermediate result is returned alongside the overview.
        return DeviceSecurityCheckupResult(
            privacyScanResult = privacyScanResult,
            devicePrivacyScore = devicePrivacyScore,
            securityCheckupResult = securityCheckupResult,
            networkResult = networkResult,
            deviceSecurityOverview = deviceSecurityOverview
        )
    }
}
