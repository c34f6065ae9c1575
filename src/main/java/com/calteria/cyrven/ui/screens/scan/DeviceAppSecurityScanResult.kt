/*
 * Holds the tallies, the list of findings and the elapsed milliseconds of one app scan as plain
 * immutable values, with no check that the counts match the findings.
 */
package com.calteria.cyrven.ui.screens.scan

data class DeviceAppSecurityScanResult(
    val scannedAppCount: Int,
    val maliciousCount: Int,
    val suspiciousCount: Int,
    val cleanCount: Int,
    val unableToAnalyzeCount: Int,
    val findings: List<DeviceAppThreatFinding>,
    val durationMillis: Long
)
