/*
 * Per-kind Long counters. threats and total are recomputed on every read, and total sums all five
 * counters.
 */
package com.calteria.cyrven.security.network

data class NetworkCountsV48(
    val malware: Long = 0,
    val phishing: Long = 0,
    val http: Long = 0,
    val rules: Long = 0,
    val legacy: Long = 0
) {
    val threats: Long
        get() = malware + phishing

    val total: Long
        get() = threats + http + rules + legacy
}
