/*
 * Keeps a bounded least-recently-used cache of 64 KiB aligned file pages and reuses evicted
 * buffers, so no more than capacity buffers are ever allocated.
 */
package com.calteria.cyrven.security.apk

import java.io.IOException
import java.io.RandomAccessFile

class AntivixReadPagesV43(private val capacity: Int = 8) {
    private val pages = LinkedHashMap<Long, Page>(capacity, 0.75f, true)

    init {
        require(capacity > 0)
    }

    class Page(val bytes: ByteArray, var start: Long = -1L, var count: Int = 0)

    @Throws(IOException::class)
    fun page(at: Long, length: Long, input: RandomAccessFile): Page {
        if (at !in 0L until length) throw IOException("Invalid evidence file offset")
        val start = at / PAGE_BYTES * PAGE_BYTES
        val count = (length - start).coerceAtMost(PAGE_BYTES.toLong()).toInt()
        /**
         * A cached page is used only if its byte count still matches; for example, at 70000 with
         * length 100000 gives start 65536 and count 34464.
         */
        pages[start]?.let { if (it.count == count) return it }
        val page = pages.remove(start) ?: if (pages.size < capacity) {
            Page(ByteArray(PAGE_BYTES))
        } else {
            val oldest = pages.entries.iterator()
            oldest.next().value.also { oldest.remove() }
        }
        /**
         * The page is already out of the map, so a failed read leaves it marked empty and
         * uncached; a page that was returned earlier may later be refilled for another offset.
         */
        page.start = -1L
        page.count = 0
        input.seek(start)
        input.readFully(page.bytes, 0, count)
        page.start = start
        page.count = count
        pages[start] = page
        return page
    }

    fun clear() = pages.clear()
    internal val retainedPages: Int get() = pages.size

    private companion object {
        const val PAGE_BYTES = 64 * 1024
    }
}
