/*
 * Outcome of a lookup; ERROR covers both blank input and thrown exceptions.
 */
package com.calteria.cyrven.security.threat

enum class ThreatIntelligenceStatus {
    NOT_CHECKED,
    CHECKED,
    ERROR
}
