/*
 * Gives bounds-checked little-endian reads over either an in-memory array or a paged file. The
 * constructor chosen decides the backing, and exactly one of the two is non-null. Every read first
 * calls range, so bad positions raise ScanProblemV25 rather than an index error. close releases
 * only a file backing.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File

class BytesV25 private constructor(
    private val memory: ByteArray?,
    private val file: AntivixPagedFileV25?
) : Closeable {
    constructor(data: ByteArray) : this(data, null)
    constructor(path: File, budget: ScanBudgetV25) : this(null, AntivixPagedFileV25(path, budget))

    /**
     * file!! relies on the invariant that memory and file are never both null.
     */
    val size: Int get() = memory?.size ?: file!!.size
    val data: ByteArray get() = memory ?: throw IllegalStateException("File-backed bytes cannot be materialized as a whole array.")
    val residentBytes: Int get() = file?.residentBytes ?: 0

    fun range(offset: Int, count: Int) {
        // The sum is done in Long so that, for example, offset Int.MAX_VALUE with count 1 cannot
        // wrap negative and slip past the check.
        if (offset < 0 || count < 0 || offset.toLong() + count > size) throw ScanProblemV25("Dosya yapısında geçersiz uzunluk veya konum var.")
    }
    fun u8(p: Int): Int {
        range(p, 1); return memory?.let { it[p].toInt() and 255 } ?: file!!.u8(p)
    }
    fun u16(p: Int): Int {
        range(p, 2)
        memory ?: return file!!.u16V42(p)
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (memory[p].toInt() and 255) or ((memory[p + 1].toInt() and 255) shl 8)
    }
    fun u32(p: Int): Long {
        range(p, 4)
        memory ?: return file!!.u32V42(p)
        // Returned as Long so values above Int.MAX_VALUE stay positive.
        return (memory[p].toLong() and 255) or ((memory[p + 1].toLong() and 255) shl 8) or ((memory[p + 2].toLong() and 255) shl 16) or ((memory[p + 3].toLong() and 255) shl 24)
    }
    /**
     * Reinterprets the unsigned value: 0xFFFFFFFF becomes -1.
     */
    fun i32(p: Int): Int { val value = u32(p); return value.toInt() }
    fun offset(p: Int): Int { val value = u32(p); if (value > Int.MAX_VALUE) throw ScanProblemV25("Dosya konumu desteklenen aralığın dışında."); return value.toInt() }
    fun slice(p: Int, n: Int): ByteArray { range(p, n); return ByteArray(n).also { copyInto(it, 0, p, p + n) } }
    fun copyInto(destination: ByteArray, destinationOffset: Int, start: Int, end: Int) {
        val count = end.toLong() - start
        // count is a Long, so destinationOffset + count is compared without Int overflow.
        if (count < 0 || count > Int.MAX_VALUE || destinationOffset < 0 || destinationOffset + count > destination.size) throw ScanProblemV25("Bayt kopyalama konumu geçersiz.")
        range(start, count.toInt())
        memory?.copyInto(destination, destinationOffset, start, end) ?: file!!.copyInto(destination, destinationOffset, start, count.toInt())
    }
    fun chunks(start: Int, count: Int, consume: (ByteArray, Int, Int) -> Unit) {
        range(start, count)
        // The memory backing calls consume once with the whole array, start and count, so
        // consumers must honor the offset rather than reading from index 0.
        memory?.let { consume(it, start, count) } ?: file!!.chunks(start, count, consume)
    }
    override fun close() { file?.close() }
    /**
     * n * width is checked in Long first, so n = 2^30 with width 4 throws instead of overflowing
     * into a bogus range.
     */
    fun table(p: Int, n: Int, width: Int) { if (n < 0 || n.toLong() * width > Int.MAX_VALUE) throw ScanProblemV25("Geçersiz tablo boyutu."); range(p, n * width) }
}
