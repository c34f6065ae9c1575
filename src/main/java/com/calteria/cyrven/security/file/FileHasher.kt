/*
 * Computes a SHA-256 digest of a stream, reading it in 8 KB chunks until read returns -1, and
 * returns the 32 digest bytes as 64 lowercase hex characters.
 */
package com.calteria.cyrven.security.file

import java.io.InputStream
import java.security.MessageDigest

class FileHasher {
    fun calculateSha256(inputStream: InputStream): String {
        val buffer = ByteArray(8192)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        val digest = messageDigest.let {
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) {
                    break
                }
                it.update(buffer, 0, bytesRead)
            }
            it.digest()
        }
        // %02x pads each byte to two hex digits, so 0x0a becomes "0a" and byte -1 becomes "ff".
        return digest.joinToString("") {
            "%02x".format(it)
        }
    }
}
