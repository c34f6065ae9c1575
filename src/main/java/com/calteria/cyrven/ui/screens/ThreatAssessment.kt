package com.calteria.cyrven.ui.screens

/**
 * Assessment result with risk scoring, confidence, evidence, and detection basis.
 *
 * @property verdict Threat assessment verdict
 * @property confidence Analysis confidence level
 * @property riskScore Risk score
 * @property evidence Detailed evidence items
 * @property detectionBasis Why this verdict was reached
 */
data class ThreatAssessment(
    val verdict: ThreatVerdict,
    val confidence: DetectionConfidence,
    val riskScore: Int,
    val evidence: List<String>,
    val detectionBasis: List<String>
)
