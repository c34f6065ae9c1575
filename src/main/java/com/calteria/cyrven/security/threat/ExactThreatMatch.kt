/*
 * Pairs a signature with flags showing whether its hash, certificate or package check matched.
 */
package com.calteria.cyrven.security.threat

internal data class ExactThreatMatch(
    val signature: ThreatSignature,
    val hashMatch: Boolean,
    val certificateMatch: Boolean,
    val packageMatch: Boolean
)
