/*
 * Four verdicts, declared from UNKNOWN up to MALICIOUS.
 */
package com.calteria.cyrven.security.threat

enum class ThreatVerdict {
    UNKNOWN,
    CLEAN,
    SUSPICIOUS,
    MALICIOUS,
}
