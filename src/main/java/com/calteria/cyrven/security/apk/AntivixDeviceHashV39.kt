package com.calteria.cyrven.security.apk

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * SHA-256 of device files, read in 64 KiB chunks with a stop check before each chunk.
 */
object AntivixDeviceHashV39 {
    @Throws(InterruptedException::class)
    fun check(keepGoing: () -> Boolean) {
        if (Thread.currentThread().isInterrupted || !keepGoing()) throw InterruptedException("Tarama durduruldu.")
    }

    @Throws(IOException::class, InterruptedException::class)
    fun hash(file: File, keepGoing: () -> Boolean): String =
        file.inputStream().buffered(65_536).use { input -> copy(input, null, keepGoing) {} }

    /**
     * Copies input to output and returns the SHA-256 of the copied bytes. The directory must have
     * room for the expected size first; more bytes than expected mean the source changed.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        directory: File,
        keepGoing: () -> Boolean,
        expected: Long,
        progress: (Long) -> Unit,
    ): String {
        if (directory.usableSpace in 1 until expected) throw IOException("Geçici tarama alanında yeterli yer yok.")
        return copy(input, output, keepGoing, expected, progress)
    }

    private fun copy(input: InputStream, output: OutputStream?, keepGoing: () -> Boolean, expected: Long? = null, progress: (Long) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            check(keepGoing)
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (expected != null && total > expected) throw IOException("Dosya boyutu değişti.")
            digest.update(buffer, 0, read)
            output?.write(buffer, 0, read)
            progress(total)
        }
        return digest.digest().hexV25()
    }
}
