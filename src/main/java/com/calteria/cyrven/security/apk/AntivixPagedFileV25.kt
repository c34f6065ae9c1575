/*
 * Reads a file by byte position through 64 KiB pages instead of loading it into one array, keeping
 * up to eight pages in an LRU cache plus a shortcut to the most recent page. Every read, whether
 * u8, the little-endian u16V42 and u32V42, copyInto or chunks, goes through page. page loads a
 * missing page with seek and readFully into the buffer of an empty or least recently used slot and
 * checks the budget around each load. Values that cross a page boundary are built from smaller
 * reads.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Kaynağı tek bir JVM dizisine açmadan sabit boyutlu sayfalarla okuyan okuyucu.
 * Küçük LRU önbellek yeniden ziyaret edilen sayfaları korur.
 */
internal class AntivixPagedFileV25(
    path: File,
    private val budget: ScanBudgetV25
) : Closeable {
    val size: Int

    private val input: RandomAccessFile
    private val keys = IntArray(PAGE_CACHE) { -1 }
    private val ages = LongArray(PAGE_CACHE)
    private val pages = arrayOfNulls<ByteArray>(PAGE_CACHE)
    private var tick = 0L
    /**
     * Key of the last page returned; a repeat hit skips the cache search and the budget check.
     */
    private var hotKey = -1
    private var hot: ByteArray? = null
    private var closed = false

    /**
     * Counts each allocated buffer at full page size, whether or not the page is full.
     */
    val residentBytes: Int get() = pages.count { it != null } * PAGE_SIZE

    init {
        budget.check()
        val declared = path.length()
        // Positions are Int, so files longer than Int.MAX_VALUE bytes are refused.
        if (declared > Int.MAX_VALUE) throw ScanProblemV25("Kod dosyası bu okuyucunun konum aralığını aşıyor.")
        size = declared.toInt()
        input = io { RandomAccessFile(path, "r") }
    }

    private inline fun <T> io(action: () -> T): T = try {
        action()
    } catch (e: IOException) {
        throw ScanProblemV25("Kod dosyasının geçici kaydı okunamadı.")
    } catch (e: SecurityException) {
        throw ScanProblemV25("Kod dosyasının geçici kaydına erişilemiyor.")
    }

    private fun page(position: Int): ByteArray {
        check(!closed) { "Paged code reader is closed." }
        val key = position ushr PAGE_BITS
        if (key == hotKey) return hot!!
        budget.check()
        // A cached page gets a new age, making it the most recently used.
        keys.indexOf(key).takeIf { it >= 0 }?.let {
            ages[it] = ++tick
            hotKey = key
            hot = pages[it]
            return hot!!
        }
        // Picks the first empty slot, or else the slot with the smallest age, and reuses its
        // buffer.
        var victim = 0
        for (index in keys.indices) {
            if (keys[index] < 0 || ages[index] < ages[victim]) victim = index
            if (keys[victim] < 0) break
        }
        val target = pages[victim] ?: ByteArray(PAGE_SIZE).also { pages[victim] = it }
        val start = key.toLong() shl PAGE_BITS
        // The last page may be short: in a 100000-byte file, page 1 starts at 65536 and reads
        // 34464 bytes.
        val chunk = minOf(PAGE_SIZE.toLong(), size - start).toInt()
        io {
            input.seek(start)
            input.readFully(target, 0, chunk)
        }
        budget.check()
        keys[victim] = key
        ages[victim] = ++tick
        hotKey = key
        hot = target
        return target
    }

    fun u8(position: Int): Int = page(position)[position and PAGE_MASK].toInt() and 0xff

    fun u16V42(position: Int): Int {
        val low = position and PAGE_MASK
        // Only the last offset of a page splits a 16-bit value, so those two bytes are read one at
        // a time across pages.
        if (low == PAGE_MASK) return u8(position) or (u8(position + 1) shl 8)
        val data = page(position)
        return (data[low].toInt() and 0xff) or ((data[low + 1].toInt() and 0xff) shl 8)
    }

    fun u32V42(position: Int): Long {
        val low = position and PAGE_MASK
        // Offsets above 65532 cross a page boundary, so the value is built from two u16 reads, low
        // half first.
        if (low > PAGE_SIZE - 4) {
            return u16V42(position).toLong() or (u16V42(position + 2).toLong() shl 16)
        }
        val data = page(position)
        return (data[low].toLong() and 0xffL) or
            ((data[low + 1].toLong() and 0xffL) shl 8) or
            ((data[low + 2].toLong() and 0xffL) shl 16) or
            ((data[low + 3].toLong() and 0xffL) shl 24)
    }

    fun copyInto(into: ByteArray, destinationOffset: Int, start: Int, count: Int) {
        var copied = 0
        var position = start
        while (copied < count) {
            budget.check()
            val data = page(position)
            val offset = position and PAGE_MASK
            // Copies page by page: start 65000 with count 2000 gives 536 bytes, then 1464 from the
            // next page.
            val chunk = minOf(PAGE_SIZE - offset, count - copied)
            System.arraycopy(data, offset, into, destinationOffset + copied, chunk)
            copied += chunk
            position += chunk
        }
    }

    fun chunks(start: Int, count: Int, consume: (ByteArray, Int, Int) -> Unit) {
        var position = start
        var left = count
        while (left > 0) {
            budget.check()
            val data = page(position)
            val offset = position and PAGE_MASK
            val chunk = minOf(PAGE_SIZE - offset, left)
            // consume receives the cache's own page array, which later page loads may overwrite.
            consume(data, offset, chunk)
            position += chunk
            left -= chunk
        }
    }

    override fun close() {
        if (closed) return
        // Marking closed first makes later page calls fail its check.
        closed = true
        try {
            input.close()
        } catch (e: IOException) {
            // A failed close is ignored; the cached pages are released regardless.
        } finally {
            pages.fill(null)
            hot = null
            hotKey = -1
        }
    }

    private companion object {
        const val PAGE_BITS = 16
        const val PAGE_SIZE = 1 shl PAGE_BITS
        const val PAGE_MASK = PAGE_SIZE - 1
        const val PAGE_CACHE = 8
    }
}
