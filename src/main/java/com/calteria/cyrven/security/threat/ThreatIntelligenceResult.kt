/*
 * Describes one hash lookup: status, verdict, confidence, reporting source, readable summary, and
 * matched indicators, which stay empty unless given.
 */
package com.calteria.cyrven.security.threat

data class ThreatIntelligenceResult(
    val status: ThreatIntelligenceStatus,
    val verdict: ThreatVerdict,
    val confidence: ThreatConfidence,
    val source: String,
    val summary: String,
    val matchedIndicators: List<String> = emptyList()
)
