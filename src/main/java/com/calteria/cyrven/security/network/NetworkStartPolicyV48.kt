/*
 * Chooses the next setup step in fixed priority: local permission only when required, then VPN
 * consent, then notifications, else start.
 */
package com.calteria.cyrven.security.network

object NetworkStartPolicyV48 {
    fun next(
        localRequired: Boolean,
        localGranted: Boolean,
        vpnGranted: Boolean,
        notificationsGranted: Boolean,
        notificationsAsked: Boolean
    ): NetworkStartStepV48 = when {
        localRequired && !localGranted -> NetworkStartStepV48.LOCAL_PERMISSION
        !vpnGranted -> NetworkStartStepV48.VPN_CONSENT
        // Notifications are requested at most once, so an already-asked denial falls through to
        // START.
        !notificationsGranted && !notificationsAsked -> NetworkStartStepV48.NOTIFICATIONS
        else -> NetworkStartStepV48.START
    }
}
