/*
 * Result of capture: the saved file if kept, the SHA-256 text and the byte count.
 */
package com.calteria.cyrven.security.apk

import java.io.File

internal data class AntivixPayloadV25(
    val file: File?,
    val sha256: String,
    val size: Long,
)
