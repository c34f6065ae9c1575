package com.calteria.cyrven.engines

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.checkup.CheckupStatus
import com.calteria.cyrven.security.checkup.DeviceOverallSecurityScoreCalculator
import com.calteria.cyrven.security.checkup.DeviceSecurityCheckupRunner
import com.calteria.cyrven.security.checkup.SecurityCheckupEngine
import com.calteria.cyrven.security.network.AndroidNetworkAnalyzer
import com.calteria.cyrven.security.network.NetworkSecurityResult
import com.calteria.cyrven.security.privacy.PrivacyCategory
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanner
import com.calteria.cyrven.security.privacy.PrivacyRiskLevel
import com.calteria.cyrven.security.privacy.PrivacyScoreCalculator
import com.calteria.cyrven.security.risk.RiskLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicePrivacyAndCheckupTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun installApps() {
        install("com.example.sms", "Sms Reader", "android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION")
        install("com.example.calc", "Calculator")
    }

    private fun install(pkg: String, label: String, vararg permissions: String) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    @Test
    fun privacyScanRatesTheInstalledAppsButNotItself() {
        val result = PrivacyDeviceScanner(context).scan()

        assertEquals(listOf("Calculator", "Sms Reader"), result.apps.map { it.appName })
        assertEquals(1, result.sensitiveAppCount)
        assertEquals(90, result.highestSensitivity)
        // READ_SMS (90) and fine location (70): 100 - (10 + 3) - (8 + 3) = 76.
        val smsRisk = result.appRisks.first()
        assertEquals("com.example.sms", smsRisk.packageName)
        assertEquals(76, smsRisk.score)
        assertEquals(PrivacyRiskLevel.MEDIUM, smsRisk.riskLevel)
        assertEquals(listOf("Read SMS", "Precise Location"), smsRisk.reasons)
        assertEquals(
            setOf(PrivacyCategory.MESSAGES, PrivacyCategory.LOCATION),
            result.deviceSummary.categories.map { it.category }.toSet()
        )
    }

    @Test
    fun checkupTurnsTheDevicePrivacyScoreIntoItemsAndAnOverview() {
        // The steps DeviceSecurityCheckupRunner.run takes, up to its network step.
        val scan = PrivacyDeviceScanner(context).scan()
        val devicePrivacyScore = PrivacyScoreCalculator().calculateDeviceScore(scan)
        val checkup = SecurityCheckupEngine().evaluate(devicePrivacyScore = devicePrivacyScore)
        val overview = DeviceOverallSecurityScoreCalculator().calculate(checkup, quietNetwork())

        // 1 of 2 apps sensitive (17.5) and highest sensitivity 90 (31.5): 100 - 49 = 51.
        assertEquals(51, devicePrivacyScore)
        assertEquals(listOf("device_privacy"), checkup.items.map { it.id })
        assertEquals(CheckupStatus.RISK, checkup.overallStatus)
        assertEquals(51, checkup.overallScore)
        // 51 * 0.65 + 100 * 0.35 = 68.15.
        assertEquals(68, overview.overallScore)
        assertEquals(RiskLevel.MEDIUM, overview.riskLevel)
    }

    @Test
    fun checkupRunnerKeepsThePrivacyScoreAndCheckupCountsInItsOverview() {
        val result = runBlocking {
            DeviceSecurityCheckupRunner(
                PrivacyDeviceScanner(context), PrivacyScoreCalculator(), SecurityCheckupEngine(),
                AndroidNetworkAnalyzer(context), DeviceOverallSecurityScoreCalculator()
            ).run()
        }

        assertEquals(51, result.deviceSecurityOverview.devicePrivacyScore)
        assertEquals(0, result.deviceSecurityOverview.checkupWarningCount)
        assertEquals(1, result.deviceSecurityOverview.checkupRiskCount)
    }

    private fun quietNetwork() = NetworkSecurityResult(
        timestamp = 0L, isConnected = true, connectionType = "WIFI", transports = listOf("WIFI"),
        hasInternetCapability = true, isValidated = true, isCaptivePortal = false, isMetered = false,
        isVpnActive = false, interfaceName = "wlan0", ipAddresses = emptyList(), dnsServers = emptyList(),
        proxyAddress = null, wifiSecurityType = "WPA2", findings = emptyList()
    )
}
