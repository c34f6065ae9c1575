/*
 * A snapshot of the current network connection, its security tone and change details for display.
 */
package com.calteria.cyrven.security.network

/**
 * Default values describe an offline, unnamed, untrusted connection with unknown security.
 */
data class WifiStateV34(
    val transport: TransportV34 = TransportV34.OFFLINE,
    val name: String = "",
    val tone: WifiToneV34 = WifiToneV34.UNKNOWN,
    val internet: Boolean = false,
    val portal: Boolean = false,
    val trusted: Boolean = false,
    val changed: Boolean = false,
    val changeMessage: String = "",
    val identity: String = "",
    val fingerprint: String = "",
    val details: Map<String, String> = emptyMap(),
    val changes: List<String> = emptyList()
)
