/*
 * Holds one device check's text, attention and availability flags, and a settings action.
 */
package com.calteria.cyrven.security.homescan

data class DeviceCheckV39(
    val id: String, val title: String, val description: String,
    val needsAttention: Boolean = false,
    val available: Boolean = true,
    val settingsAction: String = "",
)
