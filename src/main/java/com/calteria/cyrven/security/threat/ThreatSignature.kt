/*
 * Describes one known threat by file hashes, signing-certificate hashes and package names, plus
 * scoring metadata.
 */
package com.calteria.cyrven.security.threat

/**
 * Only threatName and signatureId are required; omitted fields default to a malicious,
 * HIGH-confidence, score-100 APK.
 */
data class ThreatSignature(
    val threatName: String,
    val sha256: Set<String> = emptySet(),
    val certificateSha256: Set<String> = emptySet(),
    val knownPackageNames: Set<String> = emptySet(),
    val malicious: Boolean = true,
    val confidence: DetectionConfidence = DetectionConfidence.HIGH,
    val riskScore: Int = 100,
    val signatureId: String,
    val malwareFamily: String? = null,
    val source: String? = null,
    val sourceUrl: String? = null,
    val artifactType: String = "APK",
)
