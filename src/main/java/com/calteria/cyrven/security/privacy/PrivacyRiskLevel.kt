/*
 * Four privacy risk grades, declared in order from LOW up to CRITICAL.
 */
package com.calteria.cyrven.security.privacy

enum class PrivacyRiskLevel {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
