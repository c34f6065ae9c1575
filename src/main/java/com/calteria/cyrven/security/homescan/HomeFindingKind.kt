/*
 * Categories of home scan finding, matching the malicious, suspicious and warning counters.
 */
package com.calteria.cyrven.security.homescan

enum class HomeFindingKind {
    MALICIOUS,
    SUSPICIOUS,
    WARNING,
}
