package com.calteria.cyrven.security.apk

/**
 * Outcome of an APK signature check, with certificates, lineage, rotation and platform minimums,
 * and warnings.
 */
data class SignatureResultV25(
    val status: String,
    val certificates: List<String> = emptyList(),
    val problem: String? = null,
    val lineage: List<String> = emptyList(),
    val rotationMinSdk: Int? = null,
    val platformMin: Int = 0,
    val warnings: List<String> = emptyList(),
)
