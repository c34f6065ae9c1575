/*
 * Confidence levels declared LOW to HIGH; UNKNOWN is declared last, so ordinal comparisons rank it
 * above HIGH.
 */
package com.calteria.cyrven.domain.model

enum class SecurityConfidence {
    LOW,
    MEDIUM,
    HIGH,
    UNKNOWN
}
