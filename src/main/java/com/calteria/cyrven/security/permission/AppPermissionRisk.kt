/*
 * Lists the risk ratings from INFO to CRITICAL, which the analyzer sorts by explicit priority.
 */
package com.calteria.cyrven.security.permission

enum class AppPermissionRisk {
    INFO,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
