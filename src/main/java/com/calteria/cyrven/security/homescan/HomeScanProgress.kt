/*
 * Snapshot of a scan: phase, percent, item counts, the item being examined and tallies of
 * findings; defaults give an idle, empty state.
 */
package com.calteria.cyrven.security.homescan

data class HomeScanProgress(
    val phase: HomeScanPhase = HomeScanPhase.IDLE,
    val percent: Float = 0f,
    val completedItems: Int = 0,
    val totalItems: Int = 0,
    val currentItem: String = "",
    val currentDetail: String = "",
    val scannedCount: Int = 0,
    val suspiciousCount: Int = 0,
    val maliciousCount: Int = 0,
    val warningCount: Int = 0
)
