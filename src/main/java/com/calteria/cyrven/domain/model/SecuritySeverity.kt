/*
 * Severity levels declared SAFE to CRITICAL; UNKNOWN is declared last, so its ordinal exceeds
 * CRITICAL's.
 */
package com.calteria.cyrven.domain.model

enum class SecuritySeverity {
    SAFE,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
    UNKNOWN
}
