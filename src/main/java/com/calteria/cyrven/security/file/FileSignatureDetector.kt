/*
 * Identifies a file's type from its leading bytes rather than its name. detect reads at most 16
 * bytes from the stream and tests them against signatures in a fixed order. It returns the first
 * matching type, or null when nothing was read or nothing matched. The private extensions do the
 * byte comparison, and the ASCII variant encodes its text and delegates.
 */
package com.calteria.cyrven.security.file

import java.io.InputStream

class FileSignatureDetector {

    fun detect(
        inputStream: InputStream,
    ): DetectedFileType? {
        val header = ByteArray(size = 16)
        // One read may fill fewer than 16 bytes or return -1 at end of stream, and the bytes it
        // reads are consumed from the caller's stream.
        val bytesRead = inputStream.read(header)

        if (bytesRead <= 0) {
            return null
        }

        // Branches are tried top to bottom and the first true one wins, so an earlier signature
        // takes precedence over a later one that also matches.
        return when {
            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "pdf",
                description = "PDF document",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "png",
                description = "PNG image",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "jpg",
                description = "JPEG image",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "gif",
                description = "GIF image",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "",
                description = "WebP image container",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "zip",
                description = "ZIP archive",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "",
                description = "ELF executable",
            )

            header.startsWith(
                bytesRead = bytesRead,
                signature = byteArrayOf(),
            ) -> DetectedFileType(
                extension = "",
                description = "Windows executable",
            )

            header.startsWithAscii(
                bytesRead = bytesRead,
                text = "dex\n",
            ) -> DetectedFileType(
                extension = "dex",
                description = "Dalvik executable",
            )

            else -> null
        }
    }

    /**
     * Only the first bytesRead bytes hold data, so a longer signature fails at once; e.g. 3 bytes
     * read against the 4-byte "dex\n" gives false without comparing.
     */
    private fun ByteArray.startsWith(
        bytesRead: Int,
        signature: ByteArray,
    ): Boolean {
        if (bytesRead < signature.size) {
            return false
        }

        return signature.indices.all { index ->
            this[index] == signature[index]
        }
    }

    /**
     * UTF-8 encodes ASCII text as one byte per character, so the text compares byte for byte.
     */
    private fun ByteArray.startsWithAscii(
        bytesRead: Int,
        text: String,
    ): Boolean {
        return startsWith(
            bytesRead = bytesRead,
            signature = text.toByteArray(charset = Charsets.UTF_8),
        )
    }
}
