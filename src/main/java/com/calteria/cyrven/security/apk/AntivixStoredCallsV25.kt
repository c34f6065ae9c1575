/*
 * Exposes a stored list of call names as a read-only set without loading it all into memory. Each
 * iterator reads integer ids from storage at the given offset, in blocks of up to 1024. It turns
 * each id into a name through storage.names. Every call first checks that storage is still open,
 * and every mutation throws.
 */
package com.calteria.cyrven.security.apk

import kotlin.collections.AbstractMutableSet

class AntivixStoredCallsV25(
    private val storage: AntivixCallStorageV25,
    private val offset: Long,
    override val size: Int
) : AbstractMutableSet<String>() {
    override fun add(element: String): Boolean = throw UnsupportedOperationException("Stored calls are immutable.")

    override fun iterator(): MutableIterator<String> {
        storage.checkOpen()
        // blockStart -1 with blockCount 0 is an empty range, which forces a read on the first
        // next().
        var index = 0; var blockStart = -1; var blockCount = 0; var buffer: IntArray? = null
        return object : MutableIterator<String> {
            override fun hasNext() = storage.checkOpen().run { index < size }
            override fun next(): String {
                storage.checkOpen(); if (index >= size) throw NoSuchElementException()
                val buffer = buffer ?: IntArray(minOf(1_024, size)).also { buffer = it }
                // With size 2500, the reads cover indices 0–1023, then 1024–2047, then 2048–2499,
                // the last with a count of 452.
                if (index !in blockStart until blockStart + blockCount) {
                    blockStart = index
                    blockCount = minOf(buffer.size, size - index)
                    storage.read(offset, blockStart, blockCount, buffer)
                }
                // The id's position inside the buffer is its index minus the start of the current
                // block.
                return storage.names.name(buffer[index++ - blockStart])
            }
            override fun remove() = throw UnsupportedOperationException("Stored calls are immutable.")
        }
    }
}
