/*
 * Describes one code artifact inside an APK by its path, kind and hash.
 */
package com.calteria.cyrven.security.apk

data class ApkCodeArtifactV26(
    val sha256: String,
    val path: String,
    val kind: String
)
