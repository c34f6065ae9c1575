/*
 * Copies an APK stream to an output while hashing it with SHA-256 and enforcing the maxApkBytes
 * cap; copy only delegates to copyWithProgress, which then reports no progress. Data moves in 64
 * KiB reads, and each accepted chunk goes to the digest and then to the output. Progress is
 * reported only when a positive length is given. Cancellation is checked before and after every
 * read and once more before the lowercase hex hash is returned.
 */
package com.calteria.cyrven.security.apk

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object AntivixApkInputV25 {
    fun copy(
        input: InputStream,
        output: OutputStream,
        limits: ApkScanLimitsV25,
        continueScan: () -> Boolean
    ): String {
        return copyWithProgress(input, output, limits, continueScan)
    }

    /**
     * Thread interruption and a false continueScan both throw ScanProblemV25, so a cancelled copy
     * never returns a hash.
     */
    private fun ensureNotCancelled(continueScan: () -> Boolean) {
        if (Thread.currentThread().isInterrupted || !continueScan()) {
            throw ScanProblemV25("Tarama iptal edildi.")
        }
    }

    fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        limits: ApkScanLimitsV25,
        continueScan: () -> Boolean,
        length: Long? = null,
        progress: ((Long, Long) -> Unit)? = null
    ): String {
        val buffer = ByteArray(64 * 1024)
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        while (true) {
            ensureNotCancelled(continueScan)
            val read = input.read(buffer)
            ensureNotCancelled(continueScan)
            if (read < 0) break
            if (read == 0) {
                // A zero-length read falls back to a single-byte read so the loop keeps progressing.
                val single = input.read().also { ensureNotCancelled(continueScan) }
                if (single < 0) break
                buffer[0] = single.toByte()
                val count = 1
                total += count
                if (total > limits.maxApkBytes) { throw ScanProblemV25("APK dosyası inceleme boyutu sınırını aştı.") }
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
                if (length != null && length > 0L) progress?.invoke(total, length)
                continue
            }
            total += read
            // The cap is checked before writing: with a cap of 100 and 64-byte reads, the second
            // read (total 128) throws after only 64 bytes were written.
            if (total > limits.maxApkBytes) {
                throw ScanProblemV25("APK dosyası inceleme boyutu sınırını aştı.")
            }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            if (length != null && length > 0L) progress?.invoke(total, length)
        }
        ensureNotCancelled(continueScan)
        return digest.digest().hexV25()
    }
}
