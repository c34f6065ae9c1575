/*
 * Describes one flagged app; verdict and confidence are free strings, so no fixed set of values is
 * enforced.
 */
package com.calteria.cyrven.ui.screens.scan

data class DeviceAppThreatFinding(
    val label: String,
    val packageName: String,
    val verdict: String,
    val confidence: String,
    val riskScore: Int,
    val evidence: List<String>
)
