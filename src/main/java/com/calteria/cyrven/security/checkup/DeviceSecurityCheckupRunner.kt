/*
 * Runs a full device checkup in sequence: scan the privacy state, score it, feed that score into
 * the checkup engine, analyze the network, then blend the checkup and network results into an
 * overview. Every stage's output is returned together, so callers can show each one alongside the
 * summary.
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
        // This call must come after privacy scoring, because the checkup engine takes the device
        // privacy score as its input.
        val securityCheckupResult = securityCheckupEngine.evaluate(
            devicePrivacyScore = devicePrivacyScore
        )
        val networkResult = networkAnalyzer.analyze()
        // Only the checkup and network results are passed, so the overview's count fields and its
        // privacy score take their zero defaults.
        val deviceSecurityOverview = deviceOverallSecurityScoreCalculator.calculate(
            checkupResult = securityCheckupResult,
            networkResult = networkResult
        )

        return DeviceSecurityCheckupResult(
            privacyScanResult = privacyScanResult,
            devicePrivacyScore = devicePrivacyScore,
            securityCheckupResult = securityCheckupResult,
            networkResult = networkResult,
            deviceSecurityOverview = deviceSecurityOverview
        )
    }
}
