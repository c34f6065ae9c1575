/*
 * Steps returned by NetworkStartPolicyV48.next, where START means no prerequisite is pending.
 */
package com.calteria.cyrven.security.network

enum class NetworkStartStepV48 {
    LOCAL_PERMISSION,
    VPN_CONSENT,
    NOTIFICATIONS,
    START
}
