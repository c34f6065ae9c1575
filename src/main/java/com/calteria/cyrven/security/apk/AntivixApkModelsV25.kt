/*
 * Encodes bytes as lowercase hexadecimal, two characters per byte, high nibble first.
 */
package com.calteria.cyrven.security.apk

fun ByteArray.hexV25(): String {
    val hex = "0123456789abcdef"
    val out = StringBuilder(size * 2)
    for (byte in this) {
        // The mask stops sign extension, so byte -1 becomes 255 and is written as "ff".
        val value = byte.toInt() and 0xff
        out.append(hex[value ushr 4]).append(hex[value and 0x0f])
    }
    return out.toString()
}
