/*
 * Holds one immutable snapshot of network guard state; as a data class it gets copy for building a
 * changed snapshot and an equals that compares every field.
 */
package com.calteria.cyrven.security.network

/**
 * A no-argument call gives the starting state: status OFF, empty lists and set, zero counts and
 * byte totals, and false flags, except that appsLoading and notificationsGranted start true and
 * retentionDays starts at 7. Download progress is held as two separate Longs, downloadBytes and
 * downloadTotal, and both start at 0.
 */
data class NetworkUiV34(
    val status: GuardStatusV34                = GuardStatusV34.OFF,
    val error: String                         = "",
    val wifi: WifiStateV34                    = WifiStateV34(),
    val apps: List<NetworkAppV34>             = emptyList(),
    val appsLoading: Boolean                  = true,
    val appsError: String                     = "",
    val blocked: Long                         = 0L,
    val usage: List<NetworkUsageV34>          = emptyList(),
    val events: List<NetworkEventV34>         = emptyList(),
    val listReady: Boolean                    = false,
    val updating: Boolean                     = false,
    val updateError: String                   = "",
    val listUpdated: Long                     = 0L,
    val exceptions: Set<String>               = emptySet(),
    val otherVpn: Boolean                     = false,
    val locationGranted: Boolean              = false,
    val notificationsGranted: Boolean         = true,
    val blockPlainHttp: Boolean               = false,
    val counts: NetworkCountsV48              = NetworkCountsV48(),
    val lists: List<NetworkListV48>           = emptyList(),
    val allowances: List<NetworkAllowanceV48> = emptyList(),
    val retentionDays: Int                    = 7,
    val blockUnknown: Boolean                 = false,
    val pauseRemaining: Long                  = 0L,
    val alwaysOn: Boolean                     = false,
    val lockdown: Boolean                     = false,
    val downloadBytes: Long                   = 0L,
    val downloadTotal: Long                   = 0L,
    val downloading: String                   = "",
    val storageError: String                  = "",
)
