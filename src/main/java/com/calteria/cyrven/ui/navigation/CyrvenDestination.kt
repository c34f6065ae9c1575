/*
 * Defines the fixed set of app screens, each pairing a navigation route string with a Turkish
 * display label.
 */
package com.calteria.cyrven.ui.navigation

sealed class CyrvenDestination(
    val route: String,
    val label: String
) {
    /**
     * Home.route is the value that returnHomeV54 compares against, pops back to, or navigates to.
     */
    data object Home : CyrvenDestination("home", "Ana Sayfa")
    data object Scan : CyrvenDestination("scan", "Tara")
    data object Apps : CyrvenDestination("apps", "Uygulamalar")
    data object Network : CyrvenDestination("network", "Ağ")
    data object Timeline : CyrvenDestination("timeline", "Geçmiş")
    data object Reports : CyrvenDestination("reports", "Raporlar")
    data object WeeklyReport : CyrvenDestination("weekly_report", "Haftalık Rapor")
    data object Settings : CyrvenDestination("settings", "Ayarlar")
}
