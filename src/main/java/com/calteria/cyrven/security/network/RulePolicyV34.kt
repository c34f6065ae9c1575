package com.calteria.cyrven.security.network

/** Uygulama kuralını bağlantının ağ türüne göre uygular. */
object RulePolicyV34 {
    fun allowed(uid: Int, transport: TransportV34, rules: Map<Int, RuleV34>, blockUnknown: Boolean = false): Boolean {
        if (transport == TransportV34.OFFLINE) return false
        // A negative uid has no known owner and passes unless blockUnknown is set. Apps without a
        // rule are allowed.
        if (uid < 0) return !blockUnknown
        val rule = rules[uid] ?: return true
        return when (transport) {
            TransportV34.WIFI -> rule.wifi
            TransportV34.MOBILE -> rule.mobile
            // Diğer ağ türlerinde hem Wi-Fi hem mobil izni gerekir.
            TransportV34.OTHER -> rule.wifi && rule.mobile
            TransportV34.OFFLINE -> false
        }
    }
}
