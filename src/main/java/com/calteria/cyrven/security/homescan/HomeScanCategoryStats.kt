/*
 * Per-category home scan counters, each starting at zero.
 */
package com.calteria.cyrven.security.homescan

data class HomeScanCategoryStats(
    val scanned: Int = 0,
    val suspicious: Int = 0,
    val malicious: Int = 0,
    val warnings: Int = 0,
)
