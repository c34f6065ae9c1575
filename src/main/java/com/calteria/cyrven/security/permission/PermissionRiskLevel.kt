/*
 * Risk tiers assigned to single permissions; UNKNOWN marks unclassified names.
 */
package com.calteria.cyrven.security.permission

enum class PermissionRiskLevel {
    SAFE,
    LOW,
    MEDIUM,
    HIGH,
    UNKNOWN
}
