/*
 * Keeps per-method call lists in memory up to an allowance and spills the oldest finished lists to
 * a lazily created temporary file of big-endian ints, which are read back through cached pages.
 * Writes go through a 16 KB buffer that is flushed before reads, so disk offsets also count
 * buffered bytes. Close releases the name table, buffer, pages and file, after which reserve,
 * write and read fail the open check.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayDeque

class AntivixCallStorageV25(
    private val budget: ScanBudgetV25,
    private val directory: File?,
    private val memoryAllowance: Long,
) : Closeable {
    /**
     * Name and byte caps come from the scan limits, so interning too many names throws a
     * work-limit error.
     */
    val names = AntivixCallNamesV25(budget.limits.maxNamesV45, budget.limits.maxNameBytesV45)
    /**
     * Finished lists in completion order; reserve takes from the front, so the oldest are spilled
     * first.
     */
    private val finished = ArrayDeque<AntivixMethodCallsV25>()
    private val readPages = AntivixReadPagesV43()
    var retainedBytes = 0L
        private set
    private var closed = false
    private var file: File? = null
    private var disk: RandomAccessFile? = null
    private var buffer: ByteArray? = null
    private var bufferedBytes = 0
    var diskBytes = 0L
        private set
    var diskOnly = false
    var spilledLists = 0
        private set
    var spilledEdges = 0L
        private set

    fun checkOpen() = check(!closed) { "Scan call storage is closed." }

    /**
     * Only adjusts the counter; any spilling waits for the next reserve.
     */
    fun allocated(delta: Long) {
        retainedBytes += delta
    }

    fun reserve(extra: Long) {
        checkOpen()
        // Stops once the extra bytes fit or no finished list remains, so it can return while still
        // over the allowance.
        while (retainedBytes + extra > memoryAllowance && finished.isNotEmpty()) {
            finished.removeFirst().spill()
        }
    }

    internal fun finish(calls: AntivixMethodCallsV25) {
        // In disk-only mode non-empty lists spill at once instead of queueing; empty lists are
        // queued in neither mode.
        if (diskOnly) {
            if (calls.size > 0) calls.spill()
            return
        }
        if (calls.size > 0) finished.addLast(calls)
        // A zero extra just brings retained memory back under the allowance after the new list is
        // queued.
        reserve(0L)
    }

    /**
     * The temporary file is created on first use in the given directory, or the system default
     * when it is null.
     */
    private fun io(): RandomAccessFile {
        checkOpen()
        disk?.let { return it }
        val created = File.createTempFile("antivix_calls_", ".bin", directory)
        file = created
        return RandomAccessFile(created, "rw").also { disk = it }
    }

    /**
     * Turns I/O and security failures into a scan problem, dropping the original exception.
     */
    private inline fun <T> diskOperation(action: () -> T): T = try {
        action()
    } catch (e: IOException) {
        throw ScanProblemV25("Çağrı ilişkileri için geçici alan okunamadı veya yazılamadı.")
    } catch (e: SecurityException) {
        throw ScanProblemV25("Çağrı ilişkileri için geçici alana erişilemiyor.")
    }

    /**
     * Returns the byte offset where this list begins; two lists of 3 and 5 ids written to an empty
     * file get offsets 0 and 12.
     */
    fun write(ids: IntArray, count: Int): Long = diskOperation {
        val output = io()
        val start = diskBytes
        val block = buffer ?: ByteArray(16 * 1024).also { buffer = it }
        var done = 0
        while (done < count) {
            budget.check()
            // Room is counted in whole 4-byte ints, so a 16384-byte buffer holds 4096 ids before
            // it must flush.
            val fit = minOf((block.size - bufferedBytes) / 4, count - done)
            for (i in 0 until fit) {
                val value = ids[done + i]
                val base = bufferedBytes + i * 4
                // Most significant byte first, matching the decode in read.
                block[base] = (value ushr 24).toByte()
                block[base + 1] = (value ushr 16).toByte()
                block[base + 2] = (value ushr 8).toByte()
                block[base + 3] = value.toByte()
            }
            bufferedBytes += fit * 4
            // diskBytes grows even while bytes sit in the buffer, so it marks the logical end of
            // the file.
            diskBytes += fit * 4L
            done += fit
            // Only a full buffer is flushed here; a partial tail waits for a later write or a
            // read.
            if (bufferedBytes == block.size) flush(output)
        }
        spilledLists++
        spilledEdges += count
        start
    }

    private fun flush(output: RandomAccessFile) {
        if (bufferedBytes == 0) return
        budget.check()
        // Buffered bytes belong at the logical end minus their length, directly after what is
        // already on disk.
        output.seek(diskBytes - bufferedBytes)
        output.write(buffer!!, 0, bufferedBytes)
        bufferedBytes = 0
    }

    fun read(offset: Long, index: Int, count: Int, into: IntArray) = diskOperation {
        checkOpen()
        budget.check()
        val input = disk ?: throw ScanProblemV25("Çağrı ilişkilerinin geçici kaydı bulunamadı.")
        // The offset must be int-aligned and the destination must hold count ids.
        require(offset >= 0L && offset % 4L == 0L && index >= 0 && count >= 0 && count <= into.size)
        var position = offset + index * 4L
        // Rejects ranges past the logical end, which includes bytes still in the buffer.
        require(position <= diskBytes && count * 4L <= diskBytes - position)
        // Flushing first puts buffered ids on disk before any page is read.
        flush(input)
        var done = 0
        while (done < count) {
            budget.check()
            val page = readPages.page(position, diskBytes, input)
            val local = (position - page.start).toInt()
            val fit = minOf((page.count - local) / 4, count - done)
            val source = page.bytes
            for (i in 0 until fit) {
                val base = local + i * 4
                into[done + i] = (source[base].toInt() and 0xff shl 24) or
                    (source[base + 1].toInt() and 0xff shl 16) or
                    (source[base + 2].toInt() and 0xff shl 8) or
                    (source[base + 3].toInt() and 0xff)
            }
            done += fit
            position += fit * 4L
        }
    }

    override fun close() {
        if (closed) return
        // Marked closed first so a repeat call returns at once even if the cleanup below fails.
        closed = true
        try {
            disk?.close()
        } catch (e: IOException) {
            // A failed close still releases and deletes the temporary file below.
        } finally {
            disk = null
            // A refused delete is ignored; the fields are still cleared.
            try {
                file?.delete()
            } catch (e: SecurityException) {
            }
            file = null
            buffer = null
            bufferedBytes = 0
            readPages.clear()
            finished.clear()
            names.clear()
        }
    }
}
