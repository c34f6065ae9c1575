/*
 * Pairs a ThreatSignature with its hash, certificate and package values held as sets.
 */
package com.calteria.cyrven.security.threat

internal data class NormalizedThreatSignature(
    val signature: ThreatSignature,
    val sha256: Set<String>,
    val certificates: Set<String>,
    val packages: Set<String>
)
