/*
 * Holds an app's install and update times, installer package, and SHA-256 signing certificate
 * digests.
 */
package com.calteria.cyrven.ui.screens

data class AppIntegrityInfo(
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val installerPackageName: String?,
    val signingCertificateSha256: List<String>,
    val hasMultipleSigners: Boolean
)
