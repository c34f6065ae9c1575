/*
 * Grades confidence in a verdict from NONE up to HIGH, in declared order.
 */
package com.calteria.cyrven.security.threat

enum class ThreatConfidence {
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
