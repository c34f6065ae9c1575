/*
 * Keeps the distinct call names of one method as an append-only set of name ids from
 * storage.names, first in memory and later in storage. While open, add records each new id in an
 * open-addressing table for duplicate checks and in an insertion-order array, charging budget.edge
 * and reporting bytes to storage. finish drops the table and hands the set to storage, spill
 * writes the order array through storage.write and frees it, and snapshot reports the resulting
 * offset and count. Iteration yields names in insertion order, from memory or, after spill, from
 * storage in blocks.
 */
package com.calteria.cyrven.security.apk

import java.util.ConcurrentModificationException
import java.util.NoSuchElementException

internal class AntivixMethodCallsV25(
    private val storage: AntivixCallStorageV25,
    private val budget: ScanBudgetV25
) : AbstractMutableSet<String>() {
    /**
     * Hash table of id + 1 values; its size is 0 or a power of two, which the mask in position
     * relies on.
     */
    private var slots = IntArray(0)
    private var order = IntArray(0)
    override var size = 0
        private set
    /**
     * Bumped by each successful add; iterators compare it to fail fast.
     */
    private var generation = 0

    private var finished = false

    /**
     * Stays -1 until spill stores the order array; after that, iteration reads ids from storage at
     * this offset.
     */
    private var offset = -1L

    // Open addressing with Fibonacci hashing; a slot holds id + 1, 0 marks an empty slot.
    private fun position(id: Int, array: IntArray): Int {
        var position = (id * -0x61c88647).let { it xor (it ushr 16) } and (array.size - 1)
        // Linear probing wraps from the last slot to 0, and it ends because add keeps the table at
        // most two-thirds full.
        while (array[position] != 0 && array[position] != id + 1) position = (position + 1) and (array.size - 1)
        return position
    }

    override fun contains(element: String): Boolean {
        storage.checkOpen()
        if (!finished) {
            if (slots.isEmpty()) return false
            val id = storage.names.find(element) ?: return false
            return slots[position(id, slots)] != 0
        }
        // After finish the hash table is gone, so membership falls back to a linear scan by name.
        return asSequence().any { it == element }
    }

    override fun add(element: String): Boolean {
        storage.checkOpen()
        check(!finished) { "Method call list has been completed." }
        val id = storage.names.id(element)
        // A duplicate returns before budget.edge, so only new calls are charged.
        if (slots.isNotEmpty() && slots[position(id, slots)] != 0) return false
        budget.edge()
        // Grows before an insert would pass two-thirds load: with 4 slots, the third id gives 3 *
        // 3 = 9 > 8, so the table doubles to 8.
        if (slots.isEmpty() || (size + 1L) * 3L > slots.size * 2L) {
            if (slots.size >= 1 shl 29) throw ScanProblemV25("Bir metot için çağrı tablosu oluşturulamadı.")
            val capacity = if (slots.isEmpty()) 4 else slots.size * 2
            storage.reserve(capacity * 4L)
            val next = IntArray(capacity)
            // Rehashes from order, because the new table starts empty; ids enter it as id + 1.
            for (index in 0 until size) next[position(order[index], next)] = order[index] + 1
            storage.allocated((next.size - slots.size) * 4L)
            slots = next
        }
        if (size == order.size) {
            storage.reserve((if (order.isEmpty()) 2 else order.size * 2) * 4L)
            val next = order.copyOf(if (order.isEmpty()) 2 else order.size * 2)
            storage.allocated((next.size - order.size) * 4L)
            order = next
        }
        // The slot is searched again because the table may have just been replaced.
        slots[position(id, slots)] = id + 1
        order[size++] = id
        generation++
        return true
    }

    /**
     * Removal goes through the iterator, whose remove throws, so removing a present name fails and
     * an absent one returns false.
     */
    override fun remove(element: String): Boolean = super.remove(element)

    fun finish() {
        if (finished) return
        finished = true
        storage.allocated(-slots.size.toLong() * 4L)
        slots = IntArray(0)
        storage.finish(this)
    }

    fun spill() {
        // Allowed once, and only after finish.
        check(finished && offset < 0)
        val saved = storage.write(order, size)
        storage.allocated(-order.size.toLong() * 4L)
        offset = saved
        order = IntArray(0)
    }

    fun snapshot(): Pair<Long, Int> {
        check(finished)
        // A non-empty set must have been spilled; an empty one may report offset -1.
        check(size == 0 || offset >= 0) { "Persistent method calls must be on disk." }
        return offset to size
    }

    override fun iterator(): MutableIterator<String> {
        storage.checkOpen()
        var position = 0
        val expected = generation
        var block: IntArray? = null
        var blockStart = -1
        var blockSize = 0
        return object : MutableIterator<String> {
            override fun hasNext(): Boolean {
                checkGeneration()
                return position < size
            }

            override fun next(): String {
                checkGeneration()
                if (position >= size) throw NoSuchElementException()
                val id = if (offset < 0) order[position] else {
                    val cache = block ?: IntArray(minOf(1024, size)).also { block = it }
                    // On a miss, the cache reloads a block starting at position: with 2500 ids the
                    // blocks cover 0-1023, 1024-2047 and 2048-2499.
                    if (position !in blockStart until blockStart + blockSize) {
                        blockStart = position
                        blockSize = minOf(cache.size, size - position)
                        storage.read(offset, blockStart, blockSize, cache)
                    }
                    cache[position - blockStart]
                }
                position++
                return storage.names.name(id)
            }

            private fun checkGeneration() { storage.checkOpen(); if (expected != generation) throw ConcurrentModificationException() }
            override fun remove(): Unit = throw UnsupportedOperationException("Scan call sets are append-only.")
        }
    }
}
