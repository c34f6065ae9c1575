/*
 * The home security states that HomeSecuritySnapshot.status can yield.
 */
package com.calteria.cyrven.security.home

enum class HomeSecurityStatus {
    NOT_SCANNED,
    SECURE,
    INCOMPLETE,
    SUSPICIOUS,
    MALICIOUS
}
