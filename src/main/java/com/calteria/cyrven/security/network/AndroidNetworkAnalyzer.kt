/*
 * Reads the device's current default network from ConnectivityManager and turns it into a
 * NetworkSecurityResult with a list of SecurityFinding entries. analyze looks up the active
 * network, then fetches its capabilities and link properties and passes them to buildResult.
 * buildResult derives the flags, addresses, DNS servers, proxy and Wi-Fi security type, then hands
 * those same values to buildFindings. That keeps the result fields and the findings consistent.
 * detectTransports feeds determineConnectionType, and detectWifiSecurityType runs only when the
 * network carries a Wi-Fi transport. Apart from the two system service handles taken at
 * construction, no state is kept between calls.
 */
package com.calteria.cyrven.security.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.domain.model.SecuritySeverity

class AndroidNetworkAnalyzer(
    context: Context
) : NetworkAnalyzer {

    /**
     * getSystemService can return null. The !! uses in analyze then throw inside its try, so a
     * missing service ends in the error result rather than a crash.
     */
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Nullable. When absent, detectWifiSecurityType returns "UNKNOWN" instead of failing.
     */
    private val wifiManager = context.getSystemService(WifiManager::class.java)

    /**
     * Never throws an Exception. Any failure becomes a result carrying errorMessage. The
     * timestamp is taken first so every path reports the same moment.
     */
    override suspend fun analyze(): NetworkSecurityResult {
        val timestamp = System.currentTimeMillis()

        return try {
            // If the service handle is null, this !! throws NullPointerException, which the catch
            // below turns into a result with errorMessage set.
            val activeNetwork = connectivityManager!!.activeNetwork

            // With no default network, buildResult is skipped entirely and the result reports
            // disconnected with exactly one finding that does not affect the score.
            if (activeNetwork == null) {
                NetworkSecurityResult(
                    timestamp = timestamp,
                    isConnected = false,
                    connectionType = "NONE",
                    transports = emptyList(),
                    hasInternetCapability = false,
                    isValidated = false,
                    isCaptivePortal = false,
                    isMetered = false,
                    isVpnActive = false,
                    interfaceName = null,
                    ipAddresses = emptyList(),
                    dnsServers = emptyList(),
                    proxyAddress = null,
                    wifiSecurityType = "NOT_WIFI",
                    findings = listOf(
                        SecurityFinding(
                            id = "network_no_active_network",
                            title = "No active network",
                            description = "Android currently reports no active default network.",
                            severity = SecuritySeverity.UNKNOWN,
                            confidence = SecurityConfidence.HIGH,
                            evidence = "ConnectivityManager.activeNetwork returned null.",
                            recommendation = "Bağlantı mevcutsa ağ durumunu tekrar kontrol edin.",
                            affectsScore = false,
                            category = SecurityFindingCategory.NETWORK
                        )
                    )
                )
            } else {
                // Either lookup can return null, for example if the network goes away between
                // calls. buildResult treats a null input as missing data rather than as an error.
                val capabilities = connectivityManager!!.getNetworkCapabilities(activeNetwork)
                val linkProperties = connectivityManager!!.getLinkProperties(activeNetwork)
                buildResult(timestamp, capabilities, linkProperties)
            }
        } catch (exception: Exception) {
            // Reports isConnected = false and no findings even if a network existed, because
            // nothing reliable was read before the failure.
            NetworkSecurityResult(
                timestamp = timestamp,
                isConnected = false,
                connectionType = "UNKNOWN",
                transports = emptyList(),
                hasInternetCapability = false,
                isValidated = false,
                isCaptivePortal = false,
                isMetered = false,
                isVpnActive = false,
                interfaceName = null,
                ipAddresses = emptyList(),
                dnsServers = emptyList(),
                proxyAddress = null,
                wifiSecurityType = "UNKNOWN",
                findings = emptyList(),
                errorMessage = exception.message ?: "Network state could not be analyzed."
            )
        }
    }

    /**
     * isConnected is set to true here even when both inputs are null, because this is only reached
     * after analyze found a non-null active network.
     */
    private fun buildResult(
        timestamp: Long,
        capabilities: NetworkCapabilities?,
        linkProperties: LinkProperties?
    ): NetworkSecurityResult {
        // Null capabilities give an empty transport list, which determineConnectionType then
        // labels "UNKNOWN".
        val transports = capabilities?.let { detectTransports(it) } ?: emptyList()

        // The comparison with true turns a null capabilities object into false for this flag and
        // the two that follow.
        val hasInternet = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) == true

        val isValidated = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED
        ) == true

        val isCaptivePortal = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
        ) == true

        // This flag is inverted: the network counts as metered unless NOT_METERED is present. With
        // null capabilities, hasCapability yields null, and null != true gives isMetered = true.
        // buildFindings still adds no metered finding in that case, because it returns early on
        // null capabilities.
        val isMetered = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED
        ) != true

        // This reads the same transport that makes detectTransports add "VPN", so isVpnActive and
        // a "VPN" entry in transports always agree.
        val isVpnActive = capabilities?.hasTransport(
            NetworkCapabilities.TRANSPORT_VPN
        ) == true

        // mapNotNull drops addresses whose hostAddress is null. Null linkProperties produce an
        // empty list, which leads to the network_no_ip_address finding.
        val ipAddresses = linkProperties
            ?.linkAddresses
            ?.mapNotNull { it.address.hostAddress }
            .orEmpty()

        // The same null handling as the IP list applies here. An empty result leads to the
        // network_dns_unavailable finding.
        val dnsServers = linkProperties
            ?.dnsServers
            ?.mapNotNull { it.hostAddress }
            .orEmpty()

        // A proxy is recorded only when its host is non-blank, formatted as host and port. For
        // example, host proxy.local with port 8080 gives "proxy.local:8080". A missing proxy or a
        // blank host leaves proxyHost null, and then no proxy finding is added.
        val proxyHost = linkProperties?.httpProxy?.let { proxy ->
            val host = proxy.host
            if (host.isNullOrBlank()) {
                null
            } else {
                "$host:${proxy.port}"
            }
        }

        // The label comes from the transport list built above, so it shares that list's order.
        val connectionType = determineConnectionType(transports)

        // Any network without a Wi-Fi transport, including one with null capabilities, gets
        // "NOT_WIFI". That value matches none of the Wi-Fi checks in buildFindings.
        val wifiSecurityType = if (capabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            ) == true
        ) {
            detectWifiSecurityType()
        } else {
            "NOT_WIFI"
        }

        // The derived values are passed in rather than recomputed, so every finding describes
        // exactly what the returned result reports.
        val findings = buildFindings(
            capabilities = capabilities,
            hasInternet = hasInternet,
            isValidated = isValidated,
            isCaptivePortal = isCaptivePortal,
            isVpnActive = isVpnActive,
            isMetered = isMetered,
            wifiSecurityType = wifiSecurityType,
            ipAddresses = ipAddresses,
            dnsServers = dnsServers,
            proxyHost = proxyHost
        )

        return NetworkSecurityResult(
            timestamp = timestamp,
            isConnected = true,
            connectionType = connectionType,
            transports = transports,
            hasInternetCapability = hasInternet,
            isValidated = isValidated,
            isCaptivePortal = isCaptivePortal,
            isMetered = isMetered,
            isVpnActive = isVpnActive,
            interfaceName = linkProperties?.interfaceName,
            ipAddresses = ipAddresses,
            dnsServers = dnsServers,
            proxyAddress = proxyHost,
            wifiSecurityType = wifiSecurityType,
            findings = findings
        )
    }

    /**
     * Maps WifiInfo security constants to short strings. "UNKNOWN" covers a missing WifiManager,
     * API levels below S, any constant not listed and any exception thrown while reading.
     */
    private fun detectWifiSecurityType(): String {
        val manager = wifiManager ?: return "UNKNOWN"

        // currentSecurityType only exists from API level S (Android 12). Older devices therefore
        // always get "UNKNOWN", and buildFindings turns that into the
        // network_wifi_security_unknown finding.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Only the eight listed types get names. Any other value returned by
                // currentSecurityType falls through to "UNKNOWN".
                when (manager.connectionInfo.currentSecurityType) {
                    WifiInfo.SECURITY_TYPE_OPEN -> "OPEN"
                    WifiInfo.SECURITY_TYPE_WEP -> "WEP"
                    WifiInfo.SECURITY_TYPE_PSK -> "WPA_PSK"
                    WifiInfo.SECURITY_TYPE_EAP -> "EAP"
                    WifiInfo.SECURITY_TYPE_SAE -> "SAE"
                    WifiInfo.SECURITY_TYPE_OWE -> "OWE"
                    WifiInfo.SECURITY_TYPE_WAPI_PSK -> "WAPI_PSK"
                    WifiInfo.SECURITY_TYPE_WAPI_CERT -> "WAPI_CERT"
                    else -> "UNKNOWN"
                }
            } catch (_: SecurityException) {
                "UNKNOWN"
            } catch (_: Exception) {
                "UNKNOWN"
            }
        } else {
            "UNKNOWN"
        }
    }

    /**
     * The order of these checks fixes the order in the list, and so the joined connection label:
     * Wi-Fi, then cellular, Ethernet, VPN and Bluetooth. Only these five transports are
     * recognised. A network that has only other transports yields an empty list.
     */
    private fun detectTransports(capabilities: NetworkCapabilities): List<String> =
        buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                add("WIFI")
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                add("CELLULAR")
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                add("ETHERNET")
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                add("VPN")
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                add("BLUETOOTH")
            }
        }

    /**
     * VPN is filtered out so the label names the underlying links. For example, ["WIFI","VPN"]
     * gives "WIFI", ["VPN"] gives "VPN", ["WIFI","CELLULAR"] gives "WIFI + CELLULAR" and an empty
     * list gives "UNKNOWN".
     */
    private fun determineConnectionType(transports: List<String>): String {
        val underlyingTransports = transports.filterNot { it == "VPN" }

        return when {
            underlyingTransports.isEmpty() && transports.contains("VPN") -> "VPN"
            underlyingTransports.isEmpty() -> "UNKNOWN"
            else -> underlyingTransports.joinToString(separator = " + ")
        }
    }

    /**
     * Each condition is checked on its own, so several findings can appear together. They are
     * added in a fixed order: captive portal, validation, Wi-Fi security, VPN, proxy, IP, DNS,
     * metered.
     */
    private fun buildFindings(
        capabilities: NetworkCapabilities?,
        hasInternet: Boolean,
        isValidated: Boolean,
        isCaptivePortal: Boolean,
        isVpnActive: Boolean,
        isMetered: Boolean,
        wifiSecurityType: String,
        ipAddresses: List<String>,
        dnsServers: List<String>,
        proxyHost: String?
    ): List<SecurityFinding> =
        buildList {
            // With null capabilities this is the only finding. return@buildList also skips the IP
            // and DNS checks, even though those depend on link properties rather than
            // capabilities.
            if (capabilities == null) {
                add(
                    SecurityFinding(
                        id = "network_capabilities_unavailable",
                        title = "Network capabilities unavailable",
                        description = "Android returned no NetworkCapabilities object for the active network.",
                        severity = SecuritySeverity.UNKNOWN,
                        confidence = SecurityConfidence.MEDIUM,
                        evidence = "ConnectivityManager.getNetworkCapabilities returned null.",
                        recommendation = "Ağ bilgilerini daha sonra tekrar kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
                return@buildList
            }

            // This is reported at MEDIUM severity but with affectsScore false, so it is shown
            // without changing the score.
            if (isCaptivePortal) {
                add(
                    SecurityFinding(
                        id = "network_captive_portal",
                        title = "Captive portal detected",
                        description = "The active network appears to require a sign-in or portal interaction.",
                        severity = SecuritySeverity.MEDIUM,
                        confidence = SecurityConfidence.HIGH,
                        evidence = "NET_CAPABILITY_CAPTIVE_PORTAL is present.",
                        recommendation =
                            "Ağın giriş portalında oturum açtıktan sonra bağlantıyı tekrar kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // Leaving out captive-portal networks means a portal that lacks validation produces
            // only the captive-portal finding, not both.
            if (hasInternet && !isValidated && !isCaptivePortal) {
                add(
                    SecurityFinding(
                        id = "network_not_validated",
                        title = "Internet not validated",
                        description =
                            "The network is configured for internet access, but Android " +
                                "has not currently validated public internet access.",
                        severity = SecuritySeverity.LOW,
                        confidence = SecurityConfidence.HIGH,
                        evidence =
                            "NET_CAPABILITY_INTERNET is present while " +
                                "NET_CAPABILITY_VALIDATED is absent.",
                        recommendation =
                            "Bağlantının tamamen kurulmasını bekleyin veya ağı yeniden kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // OPEN and WEP are the only findings with affectsScore = true.
            if (wifiSecurityType == "OPEN") {
                // This finding is HIGH severity with affectsScore true.
                add(
                    SecurityFinding(
                        id = "network_wifi_open",
                        title = "Open Wi-Fi network",
                        description = "The active Wi-Fi connection reports no Wi-Fi link-layer security.",
                        severity = SecuritySeverity.HIGH,
                        confidence = SecurityConfidence.HIGH,
                        evidence =
                            "WifiInfo.currentSecurityType returned SECURITY_TYPE_OPEN.",
                        recommendation =
                            "Mümkünse WPA2 veya WPA3 korumalı güvenilir bir Wi-Fi ağı kullanın.",
                        affectsScore = true,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // This is an exact string match against the "WEP" value mapped in
            // detectWifiSecurityType.
            if (wifiSecurityType == "WEP") {
                add(
                    SecurityFinding(
                        id = "network_wifi_wep",
                        title = "Weak Wi-Fi security",
                        description =
                            "The active Wi-Fi connection reports WEP security, which is " +
                                "an outdated wireless security mechanism.",
                        severity = SecuritySeverity.HIGH,
                        confidence = SecurityConfidence.HIGH,
                        evidence =
                            "WifiInfo.currentSecurityType returned SECURITY_TYPE_WEP.",
                        recommendation =
                            "WEP yerine WPA2 veya WPA3 kullanan bir ağ tercih edin.",
                        affectsScore = true,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // This value can only arrive for Wi-Fi networks, since every other network is given
            // "NOT_WIFI". WPA_PSK, EAP, SAE, OWE and the WAPI values add no Wi-Fi finding at all.
            if (wifiSecurityType == "UNKNOWN") {
                add(
                    SecurityFinding(
                        id = "network_wifi_security_unknown",
                        title = "Wi-Fi security could not be determined",
                        description =
                            "CYRVEN could not reliably determine the security type of " +
                                "the active Wi-Fi connection.",
                        severity = SecuritySeverity.UNKNOWN,
                        confidence = SecurityConfidence.MEDIUM,
                        evidence =
                            "Wi-Fi security type was unavailable or unsupported on " +
                                "the current Android version.",
                        recommendation =
                            "Wi-Fi ağının güvenlik türünü Android ağ ayarlarından kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // The VPN finding is informational only, with severity UNKNOWN and no effect on the
            // score.
            if (isVpnActive) {
                add(
                    SecurityFinding(
                        id = "network_vpn_active",
                        title = "VPN connection active",
                        description = "Android reports that the current network path includes a VPN transport.",
                        severity = SecuritySeverity.UNKNOWN,
                        confidence = SecurityConfidence.HIGH,
                        evidence = "NetworkCapabilities.TRANSPORT_VPN is present.",
                        recommendation =
                            "VPN kullanımı bekleniyorsa bağlantıyı normal şekilde " +
                                "kullanabilirsiniz; tanımadığınız bir VPN yapılandırmasını ayrıca kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // The evidence embeds the formatted host:port string built in buildResult.
            if (proxyHost != null) {
                add(
                    SecurityFinding(
                        id = "network_proxy_configured",
                        title = "Network proxy configured",
                        description =
                            "The active network reports an HTTP proxy configuration.",
                        severity = SecuritySeverity.UNKNOWN,
                        confidence = SecurityConfidence.HIGH,
                        evidence =
                            "LinkProperties.httpProxy returned $proxyHost.",
                        recommendation =
                            "Proxy yapılandırmasının bilinçli olarak ayarlandığını doğrulayın.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // An empty list here also covers the case where linkProperties was null. Both cases
            // report the same evidence text.
            if (ipAddresses.isEmpty()) {
                add(
                    SecurityFinding(
                        id = "network_no_ip_address",
                        title = "No IP address reported",
                        description =
                            "The active network is present, but Android did not report " +
                                "a link address.",
                        severity = SecuritySeverity.MEDIUM,
                        confidence = SecurityConfidence.MEDIUM,
                        evidence =
                            "LinkProperties.linkAddresses is empty.",
                        recommendation =
                            "Ağ bağlantısını yeniden başlatın veya farklı bir ağa bağlanıp tekrar kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // Like the IP check, this also fires when linkProperties was null.
            if (dnsServers.isEmpty()) {
                add(
                    SecurityFinding(
                        id = "network_dns_unavailable",
                        title = "DNS servers unavailable",
                        description =
                            "Android did not expose any DNS server for the active network.",
                        severity = SecuritySeverity.MEDIUM,
                        confidence = SecurityConfidence.MEDIUM,
                        evidence = "LinkProperties.dnsServers is empty.",
                        recommendation =
                            "Ağ bağlantısını ve DNS yapılandırmasını kontrol edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }

            // Because of the inversion in buildResult, this fires whenever NOT_METERED is absent
            // from non-null capabilities.
            if (isMetered) {
                add(
                    SecurityFinding(
                        id = "network_metered",
                        title = "Metered network",
                        description =
                            "Android currently classifies the active network as metered.",
                        severity = SecuritySeverity.UNKNOWN,
                        confidence = SecurityConfidence.HIGH,
                        evidence = "NET_CAPABILITY_NOT_METERED is absent.",
                        recommendation =
                            "Büyük veri işlemlerinde mobil veri veya ücretli ağ kullanımına dikkat edin.",
                        affectsScore = false,
                        category = SecurityFindingCategory.NETWORK
                    )
                )
            }
        }
}
