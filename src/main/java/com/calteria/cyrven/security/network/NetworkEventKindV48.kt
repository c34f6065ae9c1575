/*
 * Event categories, each paired with a fixed Turkish text label.
 */
package com.calteria.cyrven.security.network

enum class NetworkEventKindV48(val label: String) {
    MALWARE("Zararlı adres"),
    PHISHING("Kimlik avı"),
    HTTP("Şifresiz HTTP"),
    RULE("Uygulama kuralı"),
    LEGACY("Önceki kayıt")
}
