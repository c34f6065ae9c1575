/*
 * Areas a finding can belong to; SecurityFinding defaults its category to UNKNOWN.
 */
package com.calteria.cyrven.domain.model

enum class SecurityFindingCategory {
    FILE,
    APK,
    PERMISSION,
    NETWORK,
    PRIVACY,
    BEHAVIOR,
    SYSTEM,
    UNKNOWN
}
