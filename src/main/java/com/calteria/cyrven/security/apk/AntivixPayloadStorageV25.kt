/*
 * Hashes and counts a ZIP entry's bytes as they stream through, optionally copying them into a
 * temporary file, then checks the total against an expected length, CRC-32 and code-size cap. Each
 * chunk goes through one local consume step that checks the shared budget, updates SHA-256 and
 * CRC, writes to the file and reports progress. Every temporary file from create is recorded in
 * paths, so release can drop one early and close can delete all that remain; once closed, no new
 * file may be created.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref

/**
 * Streams opened ZIP contents once, optionally saving them to a temporary file that [close] deletes.
 */
internal class AntivixPayloadStorageV25(
    private val budget: ScanBudgetV25,
    private val directory: File?,
) : Closeable {
    /**
     * Temporary files this storage still owns, removed by release or deleted by close.
     */
    private val paths = mutableListOf<File>()
    private var closed = false

    /**
     * Throws IllegalStateException once closed; the file is created in directory, or in the system
     * temp folder when directory is null.
     */
    private fun create(): File {
        check(!closed)
        val file = File.createTempFile("antivix_payload_", ".bin", directory)
        try {
            paths += file
            return file
        } catch (error: Throwable) {
            try {
                file.delete()
            } catch (ignored: SecurityException) {
            }
            throw error
        }
    }

    /**
     * The prefix bytes are counted and hashed ahead of input, as if already read from it;
     * codePolicy applies the caller's maxCodeBytes cap, and by default does so only when saving.
     */
    fun capture(
        input: InputStream,
        prefix: ByteArray,
        save: Boolean,
        expectedSize: Long? = null,
        expectedCrc: Long? = null,
        codePolicy: Boolean = save,
    ): AntivixPayloadV25 {
        budget.check()
        var target: File? = null
        return try {
            if (save) {
                target = create()
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val crc = CRC32()
            val size = Ref.LongRef()
            // Null when not saving, so the buffered output below is null and output?.write skips
            // the disk entirely.
            val rawOutput = target?.let { FileOutputStream(it) }
            try {
                rawOutput?.buffered(65536).use { output ->
                    fun consume(bytes: ByteArray, count: Int) {
                        budget.check()
                        size.element += count
                        budget.bytes(count)
                        // Failing as soon as the running size passes the expected size stops
                        // oversized content before it is fully read; for example, with 100
                        // expected, one 65536-byte chunk fails at once.
                        if (expectedSize != null && size.element > expectedSize) {
                            throw ScanProblemV25("Açılan dosya uzunluğu merkezi kayıtla uyuşmuyor.")
                        }
                        val cap = budget.limits.maxCodeBytes
                        if (codePolicy && cap != null && size.element > cap) {
                            throw ScanProblemV25("Kod veya gömülü arşiv boyutu çağrıcının inceleme sınırını aştı.")
                        }
                        digest.update(bytes, 0, count)
                        crc.update(bytes, 0, count)
                        output?.write(bytes, 0, count)
                        // Progress is reported only when the total is known, as bytes so far
                        // against expectedSize.
                        expectedSize?.let { budget.progressV26?.update(size.element, it) }
                    }
                    consume(prefix, prefix.size)
                    val chunk = ByteArray(65536)
                    while (true) {
                        budget.check()
                        val read = input.read(chunk)
                        budget.check()
                        if (read < 0) break
                        // Looping on zero-byte reads could spin forever, so one single-byte read
                        // decides between end of stream and one more byte.
                        if (read == 0) {
                            val byte = input.read()
                            if (byte < 0) break
                            chunk[0] = byte.toByte()
                            consume(chunk, 1)
                        } else {
                            consume(chunk, read)
                        }
                    }
                }
            } finally {
                // Closing the underlying stream again releases the file handle whatever happened
                // inside use; an error from this close is ignored.
                try {
                    rawOutput?.close()
                } catch (ignored: IOException) {
                }
            }
            // Because && binds tighter than ||, each check runs only when its expected value is
            // given; for example, expected size 10 with 8 bytes read fails here.
            if (expectedSize != null && size.element != expectedSize || expectedCrc != null && crc.value != expectedCrc) {
                throw ScanProblemV25("Arşiv içerik uzunluğu veya CRC doğrulanamadı.")
            }
            budget.check()
            // file is null when nothing was saved.
            AntivixPayloadV25(target, digest.digest().hexV25(), size.element)
        } catch (error: IOException) {
            release(target)
            throw ScanProblemV25("İçerik okunamadı veya geçici alana yazılamadı.")
        } catch (error: SecurityException) {
            release(target)
            throw ScanProblemV25("İçeriğin geçici alanına erişilemiyor.")
        } catch (error: Throwable) {
            release(target)
            throw error
        }
    }

    /**
     * A file stays listed if it still exists after a failed delete, so close tries it again.
     */
    fun release(file: File?) {
        if (file == null) return
        try {
            if (file.delete() || !file.exists()) paths.remove(file)
        } catch (ignored: SecurityException) {
        }
    }

    /**
     * Repeated calls do nothing; each listed file gets a delete attempt even if an earlier one
     * fails or is denied.
     */
    override fun close() {
        if (closed) return
        closed = true
        paths.forEach {
            try {
                it.delete()
            } catch (ignored: SecurityException) {
            }
        }
        paths.clear()
    }
}
