/*
 * Severity levels in ascending order, so ordinal comparison ranks LOW lowest and CRITICAL highest.
 */
package com.calteria.cyrven.security.behavior

enum class AppBehaviorSeverity {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
}
