/*
 * Holds every output of one full device checkup run: the privacy scan, its score, the checkup
 * result, the network result and the combined overview.
 */
package com.calteria.cyrven.security.checkup

import com.calteria.cyrven.security.network.NetworkSecurityResult
import com.calteria.cyrven.security.privacy.PrivacyDeviceScanResult

data class DeviceSecurityCheckupResult(
    val privacyScanResult: PrivacyDeviceScanResult,
    val devicePrivacyScore: Int,
    val securityCheckupResult: SecurityCheckupResult,
    val networkResult: NetworkSecurityResult,
    val deviceSecurityOverview: DeviceSecurityOverview
)
