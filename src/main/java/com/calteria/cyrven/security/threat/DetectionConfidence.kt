/*
 * Ordered certainty levels for a detection, from LOW to HIGH.
 */
package com.calteria.cyrven.security.threat

enum class DetectionConfidence {
    LOW,
    MEDIUM,
    HIGH
}
