/*
 * Module-internal category counts plus an average score.
 */
package com.calteria.cyrven.ui.screens

internal data class AppsSummary(
    val malicious: Int,
    val suspicious: Int,
    val highExposure: Int,
    val debuggable: Int,
    val averageScore: Int
)
