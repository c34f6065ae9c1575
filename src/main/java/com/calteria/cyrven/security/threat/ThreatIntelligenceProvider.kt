/*
 * Contract for a suspending SHA-256 lookup; ThreatIntelligenceService turns any exception it
 * throws into an ERROR result.
 */
package com.calteria.cyrven.security.threat

interface ThreatIntelligenceProvider {
    suspend fun checkHash(
        sha256: String
    ): ThreatIntelligenceResult
}
