/*
 * Risk categories that RiskEngine returns, one for each SecuritySeverity value.
 */
package com.calteria.cyrven.security.risk

enum class RiskLevel {
    SAFE,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
    UNKNOWN
}
