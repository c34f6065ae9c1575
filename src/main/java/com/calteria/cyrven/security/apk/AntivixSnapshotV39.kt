/*
 * Gives scanners a fixed file and its SHA-256 to work on, instead of a source that may change.
 * capture copies the source into a temporary directory through fromInput, and the copy is hashed
 * as it is written. installed skips the copy for read-only APKs under the installed-app paths: it
 * hashes the original in place and marks it not owned. close deletes only an owned file.
 * sourceUnchanged hashes the source again so callers can tell whether it changed after the
 * snapshot was taken.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.OutputStream

class AntivixSnapshotV39 private constructor(
    val file: File,
    val sha256: String,
    val source: File?,
    val displayName: String,
    val temporaryDirectoryV41: File = file.parentFile,
    private val ownedV41: Boolean = true
) : Closeable {
    override fun close() { if (ownedV41) file.delete() }

    /**
     * A snapshot built by fromInput has no source and always counts as unchanged. Otherwise the
     * source must still be a file with the same hash.
     */
    fun sourceUnchanged(keepGoing: () -> Boolean): Boolean =
        source == null || source.isFile && AntivixDeviceHashV39.hash(source, keepGoing) == sha256

    companion object {
        fun capture(
            source: File,
            directory: File,
            keepGoing: () -> Boolean,
            progress: (Long, Long) -> Unit = { _, _ -> }
        ): AntivixSnapshotV39 {
            require(source.isFile)
            // The length is read before copying, and fromInput compares it with the copied file's
            // length to catch a file that grew or shrank during the copy.
            val expected = source.length()
            return fromInput(source.name, directory, keepGoing, expected) { output ->
                source.inputStream().buffered(65_536).use { input ->
                    AntivixDeviceHashV39.copy(input, output, directory, keepGoing, expected) { copied ->
                        progress(copied, expected)
                    }
                }
            }.let {
                // Re-wraps the temporary copy from fromInput with the source attached. The copy
                // stays owned, so close still deletes it.
                AntivixSnapshotV39(it.file, it.sha256, source, source.name, directory)
            }
        }

        fun installed(source: File, directory: File, keepGoing: () -> Boolean): AntivixSnapshotV39 {
            val canonical = source.canonicalFile
            val protectedInstalledApk = canonical.path.startsWith("/data/app/") ||
                Regex("^/mnt/expand/[^/]+/app/").containsMatchIn(canonical.path)
            // A protected path that is still writable falls back to copying, because only a file
            // the app cannot modify is hashed in place.
            return if (protectedInstalledApk && !canonical.canWrite()) {
                require(canonical.isFile)
                AntivixSnapshotV39(canonical, AntivixDeviceHashV39.hash(canonical, keepGoing),
                    canonical, source.name, directory, ownedV41 = false)
            } else capture(source, directory, keepGoing)
        }

        fun fromInput(name: String, directory: File, keepGoing: () -> Boolean,
                      size: Long? = null, write: (OutputStream) -> String): AntivixSnapshotV39 {
            AntivixDeviceHashV39.check(keepGoing)
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Geçici tarama alanı oluşturulamadı.")
            val file = File.createTempFile("input_v39_", ".bin", directory)
            // The stream is closed by use before the length check, so the size compared is the
            // fully flushed one. The write callback must return the content's SHA-256 string.
            try {
                val sha256 = file.outputStream().buffered(65_536).use(write)
                if (size != null && file.length() != size) throw IOException("Dosya boyutu değişti.")
                // On any failure, including a size mismatch, the partial temporary file is deleted
                // and the error is rethrown.
                return AntivixSnapshotV39(file, sha256, null, name, directory)
            } catch (error: Throwable) { file.delete(); throw error }
        }
    }
}
