/*
 * Snapshot of the active network that analyze reads for connectivity flags, proxy, DNS list and
 * wifiSecurityType. That last field is matched against fixed strings such as "OPEN", "WEP" and
 * "NOT_WIFI".
 */
package com.calteria.cyrven.security.network

import com.calteria.cyrven.domain.model.SecurityFinding

data class NetworkSecurityResult(
    val timestamp: Long,
    val isConnected: Boolean,
    val connectionType: String,
    val transports: List<String>,
    val hasInternetCapability: Boolean,
    val isValidated: Boolean,
    val isCaptivePortal: Boolean,
    val isMetered: Boolean,
    val isVpnActive: Boolean,
    val interfaceName: String?,
    val ipAddresses: List<String>,
    val dnsServers: List<String>,
    val proxyAddress: String?,
    val wifiSecurityType: String,
    val findings: List<SecurityFinding>,
    val errorMessage: String? = null
)
