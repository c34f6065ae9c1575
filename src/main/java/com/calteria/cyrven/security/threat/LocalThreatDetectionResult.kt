/*
 * Holds one local detection outcome as flags, confidence, a risk score and evidence strings.
 */
package com.calteria.cyrven.security.threat

data class LocalThreatDetectionResult(
    val malicious: Boolean,
    val suspicious: Boolean,
    val confidence: DetectionConfidence,
    val riskScore: Int,
    val evidence: List<String>
)
