/*
 * Holds a score with its band and confidence, plus five per-category contribution values.
 */
package com.calteria.cyrven.ui.screens

data class AppSecurityScore(
    val score: Int,
    val band: String,
    val confidence: DetectionConfidence,
    val threatContribution: Int,
    val behaviorContribution: Int,
    val privacyContribution: Int,
    val attackSurfaceContribution: Int,
    val permissionContribution: Int
)
