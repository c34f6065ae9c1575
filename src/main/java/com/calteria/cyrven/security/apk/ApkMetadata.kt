package com.calteria.cyrven.security.apk

/**
 * Package-level facts read from an APK archive by [ApkAnalyzer.analyze].
 */
data class ApkMetadata(
    val packageName: String,
    val appName: String,
    val versionName: String?,
    val versionCode: Long,
    val targetSdk: Int,
    val minSdk: Int?,
    val isDebuggable: Boolean
)
