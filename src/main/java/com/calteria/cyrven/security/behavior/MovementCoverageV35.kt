/*
 * Holds one day's totals: milliseconds, a set of apps, and unknown upload and download counts.
 */
package com.calteria.cyrven.security.behavior

data class MovementCoverageV35(
    val day: String,
    val milliseconds: Long = 0,
    val apps: Set<String> = emptySet(),
    val unknownUpload: Long = 0,
    val unknownDownload: Long = 0
)
