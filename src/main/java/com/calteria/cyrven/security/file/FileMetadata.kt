/*
 * Optional file name, size, MIME type and hash; any may be null.
 */
package com.calteria.cyrven.security.file

data class FileMetadata(
    val name: String?,
    val sizeBytes: Long?,
    val mimeType: String?,
    val sha256: String?
)
