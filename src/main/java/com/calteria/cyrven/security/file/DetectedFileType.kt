/*
 * Pairs an extension with a readable description for a content-detected file type.
 */
package com.calteria.cyrven.security.file

data class DetectedFileType(
    val extension: String,
    val description: String
)
