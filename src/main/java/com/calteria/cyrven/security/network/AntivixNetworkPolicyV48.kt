/*
 * Chooses the headline, action text, detail and colour tone shown for network protection from a
 * NetworkUiV34 snapshot. networkHealthV48 tests conditions in a fixed priority order and returns
 * the first match: starting or busy, paused, error, not on, offline, captive portal, internet not
 * confirmed, then whether the address lists are ready and fresh. The now parameter allows the
 * freshness test to be run with a chosen time.
 */
package com.calteria.cyrven.security.network

/**
 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
 */
const val NETWORK_DAY_V48 = 24L * 3600L * 1000L
const val NETWORK_EVENT_LIMIT_V48 = 500

/**
 * Seven days, which is 604,800,000 ms.
 */
private const val LIST_FRESH_MS_V48 = 7L * NETWORK_DAY_V48

fun networkHealthV48(
    state: NetworkUiV34,
    busy: Boolean = false,
    now: Long = System.currentTimeMillis()
): NetworkHealthV48 = when {

    // busy takes priority over every status, including PAUSED and ERROR.
    state.status == GuardStatusV34.STARTING || busy ->
        NetworkHealthV48(
            "BAŞLATILIYOR",
            "Koruma hazırlanıyor",
            "Android onayı ve koruma verileri kontrol ediliyor.",
            NetworkToneV48.BLUE
        )

    state.status == GuardStatusV34.PAUSED ->
        NetworkHealthV48(
            "DURAKLATILDI",
            "Koruma duraklatıldı",
            "Bu sürede adres engelleme ve uygulama kuralları uygulanmaz.",
            NetworkToneV48.AMBER
        )

    state.status == GuardStatusV34.ERROR ->
        NetworkHealthV48(
            "KORUMA DURDU",
            "Korumayı yeniden başlat",
            "Koruma hizmeti çalışmıyor. Hata ayrıntısını kontrol et.",
            NetworkToneV48.AMBER
        )

    // This catches any remaining status other than ON. Every later branch therefore applies only
    // while protection is ON.
    state.status != GuardStatusV34.ON ->
        NetworkHealthV48(
            "KORUMA KAPALI",
            "Ağ korumasını başlat",
            "Bağlantılarını bu telefonda denetle.",
            NetworkToneV48.BLUE
        )

    // The connectivity checks come after the status checks, so an offline device with protection
    // off still shows the "protection off" banner.
    state.wifi.transport == TransportV34.OFFLINE ->
        NetworkHealthV48(
            "BAĞLANTI BEKLENİYOR",
            "İnternet bağlantısı bekleniyor",
            "Bağlantı geldiğinde denetim devam eder.",
            NetworkToneV48.BLUE
        )

    state.wifi.portal ->
        NetworkHealthV48(
            "AĞ GİRİŞİ GEREKLİ",
            "Ağın giriş ekranını aç",
            "Hizmet açık; internet erişimi için ağa giriş yapılması gerekiyor.",
            NetworkToneV48.AMBER
        )

    !state.wifi.internet ->
        NetworkHealthV48(
            "BAĞLANTI DOĞRULANAMADI",
            "Ağ bağlantısını kontrol et",
            "Hizmet açık; Android internet erişimini doğrulayamadı.",
            NetworkToneV48.AMBER
        )

    // Example: a list updated 3 days ago gives a difference of 259,200,000 ms, which is within
    // 604,800,000, so the result is green. A list 8 days old, or one where listReady is false,
    // falls through to the limited-coverage banner.
    state.listReady && now - state.listUpdated <= LIST_FRESH_MS_V48 ->
        NetworkHealthV48(
            "KORUMA AÇIK",
            "Bağlantıların korunuyor",
            "Adres denetimi ve uygulama kuralları etkin.",
            NetworkToneV48.GREEN
        )

    else ->
        NetworkHealthV48(
            "KAPSAM SINIRLI",
            "Adres listelerini kontrol et",
            "Hizmet açık; adres verileri eksik veya eski.",
            NetworkToneV48.AMBER
        )
}
