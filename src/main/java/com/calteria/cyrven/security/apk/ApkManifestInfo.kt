package com.calteria.cyrven.security.apk

/**
 * Requested permissions and declared component names read by [ApkAnalyzer.analyzeManifest].
 */
data class ApkManifestInfo(
    val permissions: List<String>,
    val activities: List<String>,
    val services: List<String>,
    val receivers: List<String>,
    val providers: List<String>
)
