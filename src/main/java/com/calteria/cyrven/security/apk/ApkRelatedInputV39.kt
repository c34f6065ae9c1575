package com.calteria.cyrven.security.apk

import java.io.File

/**
 * One further APK part (a split) scanned with the base APK; its hash was taken when it was
 * captured and is checked again when the scan starts and ends.
 */
data class ApkRelatedInputV39(val file: File, val expectedSha256: String, val displayName: String)
