/*
 * Scores a network snapshot by adding fixed penalties for a captive portal, unvalidated internet
 * access, an HTTP proxy and the Wi-Fi security type, then clamps the total and maps it to a
 * severity band. Each penalty that warrants an explanation adds a Turkish reason string. VPN and
 * missing DNS only add reasons and never change the score.
 */
package com.calteria.cyrven.security.network

import com.calteria.cyrven.domain.model.SecuritySeverity

class NetworkRiskAnalyzer {
    fun analyze(result: NetworkSecurityResult): NetworkRiskResult {
        var riskScore = 0
        val reasons = mutableListOf<String>()

        // A disconnected snapshot returns at once with zero risk, full security score and UNKNOWN
        // severity, so no other check runs.
        if (!result.isConnected) {
            return NetworkRiskResult(
                riskScore = 0,
                securityScore = 100,
                severity = SecuritySeverity.UNKNOWN,
                reasons = listOf("Aktif bir ağ bağlantısı bulunamadı.")
            )
        }

        if (result.isCaptivePortal) {
            riskScore += 35
            reasons.add("Aktif ağ bir captive portal üzerinden çalışıyor.")
        }

        // Captive portals are excluded so that the same unvalidated state is not penalized a
        // second time after the +35.
        if (result.hasInternetCapability && result.isValidated.not() && result.isCaptivePortal.not()) {
            riskScore += 20
            reasons.add("Android bağlantıyı internet erişimi için henüz doğrulamamış.")
        }

        if (result.proxyAddress.isNullOrBlank().not()) {
            riskScore += 25
            reasons.add("Aktif bağlantıda HTTP proxy yapılandırması tespit edildi.")
        }

        // A type that matches no branch adds nothing. PSK variants, WAPI_CERT and OWE add 10, SAE
        // and EAP add 5, and only OPEN, WEP, OWE and UNKNOWN add a reason.
        when (result.wifiSecurityType) {
            "OPEN" -> {
                riskScore += 55
                reasons.add("Wi-Fi güvenlik türü açık ağ olarak algılandı.")
            }

            "WEP" -> {
                riskScore += 45
                reasons.add("Wi-Fi güvenlik türü WEP olarak algılandı.")
            }

            "WPA_PSK",
            "WPA2_PSK",
            "WAPI_PSK" -> riskScore += 10

            "SAE",
            "EAP" -> riskScore += 5

            "WAPI_CERT" -> riskScore += 10

            "OWE" -> {
                riskScore += 10
                reasons.add("Wi-Fi bağlantısı OWE tabanlı olarak algılandı.")
            }

            "UNKNOWN" -> reasons.add("Wi-Fi güvenlik türü bu cihaz/API kombinasyonunda belirlenemedi.")
            "NOT_WIFI" -> Unit
        }

        // The largest possible sum is captive portal 35 + proxy 25 + OPEN 55 = 115, which clamps
        // to 100 (CRITICAL).
        riskScore = riskScore.coerceIn(0, 100)
        val securityScore = (100 - riskScore).coerceIn(0, 100)
        // Example: a proxy (25) plus WEP (45) gives 70, so the severity is HIGH and securityScore
        // is 30.
        val severity = when {
            riskScore >= 80 -> SecuritySeverity.CRITICAL
            riskScore >= 60 -> SecuritySeverity.HIGH
            riskScore >= 40 -> SecuritySeverity.MEDIUM
            riskScore >= 20 -> SecuritySeverity.LOW
            else -> SecuritySeverity.SAFE
        }

        // These run after severity is fixed, so they are informational and cannot raise the score.
        if (result.isVpnActive) {
            reasons.add("VPN transport aktif olarak tespit edildi.")
        }
        if (result.dnsServers.isEmpty()) {
            reasons.add("DNS sunucusu bilgisi bu ağ için okunamadı.")
        }

        // distinct() drops repeated reason messages, keeping their first-seen order.
        return NetworkRiskResult(
            riskScore = riskScore,
            securityScore = securityScore,
            severity = severity,
            reasons = reasons.distinct()
        )
    }
}
