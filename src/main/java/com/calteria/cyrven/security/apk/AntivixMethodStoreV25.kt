/*
 * Maps method keys to MethodFactsV25 in an append-only store that keeps finished records in a
 * temporary file and only a bounded set of them decoded in memory. put registers facts as pending
 * in active and marks locations[id] with -1. finish serialises that pending instance once its
 * calls are spilled, stores offset + 1 in locations and keeps owner, capability mask and ransom
 * flag in parallel in-memory tables. Reads try active, then the decoded LRU cache, then decode the
 * record through RecordCursor over readPages, flushing buffered writes first. Header scans use
 * only the in-memory tables, and close releases the streams, deletes the file and clears the
 * tables.
 */
package com.calteria.cyrven.security.apk

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.BitSet
import java.util.EnumSet

private const val STABLE_MEMORY_BYTES_V25 = 8L * 1024L * 1024L

internal class AntivixMethodStoreV25(
    private val budget: ScanBudgetV25,
    private val directory: File?,
) : AbstractMutableMap<String, MethodFactsV25>(), Closeable {
    /**
     * Indexed by name id: 0 means no method, -1 means pending in active, and a positive value is
     * the record's file offset plus one.
     */
    private var locations = LongArray(0)
    private var ownersV42 = IntArray(0)
    private var capsV42 = IntArray(0)
    private var ransomV42 = BitSet() // one bit per method id
    private var order = IntArray(0)
    /**
     * Pending facts by name id, from put until finish writes them.
     */
    private val active = HashMap<Int, MethodFactsV25>()
    private val readPages = AntivixReadPagesV43()
    // Access-ordered cache of decoded records, bounded by decodedLimit and 512 entries.
    private val decoded = LinkedHashMap<Int, Pair<MethodFactsV25, Long>>(64, 0.75f, true)
    private val names: AntivixCallNamesV25 get() = budget.callStorage.names
    /**
     * maxMemory / 64, kept between 512 KiB and 2 MiB on deep devices or 8 MiB otherwise; a 256 MiB
     * heap gives 4 MiB, which is cut to 2 MiB when deviceDeepV45 is set.
     */
    private val decodedLimit: Long =
        (Runtime.getRuntime().maxMemory() / 64L)
            .coerceIn(512L * 1024L,
                (if (budget.limits.deviceDeepV45)
                    2L else STABLE_MEMORY_BYTES_V25 / 1024L / 1024L) * 1024L * 1024L)
    private var decodedBytes = 0L
    private var count = 0
    var completedCount = 0
        private set
    val activeCount get() = active.size
    val diskBytes: Long get() = position
    override val size get() = count

    /** Copies caps, evidence and behaviour lists so callers get their own collections. */
    private fun snapshot(value: MethodFactsV25) = MethodFactsV25(
        key = value.key,
        owner = value.owner,
        caps = EnumSet.noneOf(CapV25::class.java).also { it += value.caps },
        calls = value.calls,
        evidence = value.evidence.toMutableList(),
        ransomWords = value.ransomWords,
        behaviorV27 = value.behaviorV27.toMutableList(),
    )

    private fun retain(id: Int, value: MethodFactsV25, recordBytes: Long) {
        // A record is weighted at four times its encoded length plus 256, so a 100-byte record
        // costs 656; records heavier than the whole limit are never cached.
        val weight = recordBytes.coerceAtMost(Long.MAX_VALUE / 4L) * 4L + 256L
        if (weight > decodedLimit) return
        while ((decodedBytes + weight > decodedLimit || decoded.size >= 512) && decoded.isNotEmpty()) {
            // The access-ordered map yields the least recently used entry first, so eviction
            // removes the oldest entries until the new one fits.
            val iterator = decoded.entries.iterator()
            decodedBytes -= iterator.next().value.second
            iterator.remove()
        }
        decoded[id] = value to weight
        decodedBytes += weight
    }

    @Suppress("TooGenericExceptionCaught")
    private inline fun <T> io(action: () -> T): T = try {
        action()
    } catch (_: IOException) {
        throw ScanProblemV25("Metot analizi i\u00e7in ge\u00e7ici alan okunamad\u0131 veya yaz\u0131lamad\u0131.")
    } catch (_: SecurityException) {
        throw ScanProblemV25("Metot analizi i\u00e7in ge\u00e7ici alana eri\u015filemiyor.")
    }

    internal fun checkOpen() {
        check(!closed) { "Scan method storage is closed." }
        budget.check()
    }

    /** Capacity of the per-name tables. */
    fun memoCapacityV43(): Int = locations.size

    /**
     * Returns the id only for a method that is pending or completed; an unknown name or an id past
     * the tables gives -1.
     */
    fun memoIdV43(key: String): Int {
        checkOpen()
        val id = names.find(key) ?: return -1
        return if (id < locations.size && locations[id] != 0L) id else -1
    }

    override fun containsKey(key: String): Boolean {
        checkOpen()
        val id = names.find(key) ?: return false
        return id < locations.size && locations[id] != 0L
    }

    override fun put(key: String, value: MethodFactsV25): MethodFactsV25? {
        checkOpen()
        check(key == value.key)
        val id = names.id(key)
        if (id >= locations.size) {
            // Tables grow to the largest of id + 1, 16 and double the current size: at size 16, id
            // 40 grows them to 41.
            val newSize = maxOf(id + 1, maxOf(16, locations.size * 2))
            locations = locations.copyOf(newSize)
            ownersV42 = ownersV42.copyOf(newSize)
            capsV42 = capsV42.copyOf(newSize)
        }
        // Registering a key twice fails here, so put always returns null.
        check(locations[id] == 0L) { "Method definitions are append-only." }
        if (count == order.size) order = order.copyOf(maxOf(16, order.size * 2))
        order[count++] = id
        // -1 marks the method as pending until finish writes its record.
        locations[id] = -1
        ownersV42[id] = names.id(value.owner)
        active[id] = value
        return null
    }

    /** Finishes the calls of every method that is still pending. */
    @Throws(ScanProblemV25::class)
    fun finishPendingV41() {
        checkOpen()
        // Loops over a copy of the pending facts so entries leaving active during the loop do not
        // disturb it.
        for (pending in active.values.toList()) budget.finishCalls(pending)
    }

    @Suppress("TooGenericExceptionCaught") private var output: DataOutputStream? = null
    @Suppress("TooGenericExceptionCaught") private var input: RandomAccessFile? = null
    private var path: File? = null
    /**
     * Byte length written so far, counted by hand because the buffered stream exposes no file
     * position; it also bounds reads.
     */
    private var position = 0L
    /**
     * Set by writes and cleared by the flush that precedes any file read.
     */
    private var dirty = false

    private fun writer(): DataOutputStream {
        output?.let { return it }
        // Created lazily on the first record; a null directory leaves the choice to
        // File.createTempFile's default temporary directory.
        val file = File.createTempFile("antivix_methods_", ".bin", directory)
        path = file
        val stream = DataOutputStream(BufferedOutputStream(FileOutputStream(file), 65_536))
        output = stream
        return stream
    }

    private fun DataOutputStream.writeText(value: String) {
        // Length-prefixed UTF-8, the shape RecordCursor.bytes reads back.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
        position += 4L + bytes.size
    }

    @Throws(ScanProblemV25::class)
    fun finish(facts: MethodFactsV25) {
        checkOpen()
        val id = names.find(facts.key) ?: return
        // Only the pending instance registered through put() may finish.
        if (active[id] !== facts) return
        // Calls must be an AntivixMethodCallsV25 that has been spilled; snapshot throws if it is
        // unfinished or a non-empty list is still in memory, and any other calls type ends in
        // ScanProblemV25.
        val pending = facts.calls as? AntivixMethodCallsV25
        val calls = pending?.snapshot()
            ?: throw ScanProblemV25("Metot \u00e7a\u011fr\u0131lar\u0131n\u0131n kal\u0131c\u0131 kayd\u0131 olu\u015fturulamad\u0131.")
        io {
            val stream = writer()
            val offset = position
            dirty = true
            // Bit n stands for the capability with ordinal n; the same mask is kept in capsV42 for
            // header scans.
            val capMask = facts.caps.fold(0) { acc, cap -> acc or (1 shl cap.ordinal) }
            capsV42[id] = capMask
            ransomV42[id] = facts.ransomWords
            stream.writeInt(names.id(facts.owner))
            stream.writeInt(capMask)
            stream.writeBoolean(facts.ransomWords)
            stream.writeLong(calls.first)
            stream.writeInt(calls.second)
            stream.writeInt(facts.evidence.size)
            position += 25L // owner+mask(8), flag(1), call offset(8), call count+evidence(8)
            for (value in facts.evidence) {
                budget.check()
                stream.writeText(value)
            }
            stream.writeInt(facts.behaviorV27.size)
            position += 4L
            for (event in facts.behaviorV27) {
                budget.check()
                for (value in listOf(event.kind, event.origin, event.target, event.site,
                    event.binding)) stream.writeText(value)
            }
            // Storing offset + 1 keeps a record at offset 0 distinct from the 0 that means absent:
            // a first record with no evidence or behaviour spans 25 + 4 = 29 bytes, so the next
            // one is stored as 30.
            locations[id] = offset + 1
            active.remove(id)
            completedCount++
        }
    }

    /**
     * Pending facts are returned live; completed ones are copied so callers cannot alter the
     * instance held in the decoded cache.
     */
    override fun get(key: String): MethodFactsV25? =
        readOnlyV42(key)?.let { value ->
            if (locations[names.find(key)!!] == -1L) value else snapshot(value)
        }

    /** Returns the stored facts without copying them. */
    fun readOnlyV42(key: String): MethodFactsV25? {
        checkOpen()
        val id = names.find(key) ?: return null
        if (id >= locations.size || locations[id] == 0L) return null
        // Lookup order is pending instance, decoded cache, then the file.
        active[id]?.let { return it }
        decoded[id]?.let { return it.first }
        return io {
            // Flushes buffered records so the separate read handle sees every byte up to position.
            if (dirty) {
                output!!.flush()
                dirty = false
            }
            if (input == null) {
                input = RandomAccessFile(path ?: throw IOException("Missing method file"), "r")
            }
            val start = locations[id] - 1L
            val cursor = RecordCursor(start)
            val owner = names.name(cursor.readInt())
            val capsMask = cursor.readInt()
            val ransom = cursor.readByte() != 0
            val callsOffset = cursor.readLong()
            val callCount = cursor.readInt()
            val evidenceCount = cursor.readInt()
            val caps = EnumSet.noneOf(CapV25::class.java)
            for (capability in CapV25.values()) {
                if (capsMask and (1 shl capability.ordinal) != 0) caps += capability
            }
            val evidence = ArrayList<String>(evidenceCount)
            repeat(evidenceCount) {
                evidence += String(cursor.bytes(cursor.readInt()), Charsets.UTF_8)
            }
            val behaviorV27 = ArrayList<BehaviorEventV27>()
            repeat(cursor.readInt()) {
                fun read() = String(cursor.bytes(cursor.readInt()), Charsets.UTF_8)
                behaviorV27 += BehaviorEventV27(read(), read(), read(), read(), read())
            }
            // Calls stay on disk as a stored view of their offset and count; the cache weight is
            // the record's encoded length, from start to where the cursor stopped.
            MethodFactsV25(
                names.name(id),
                owner,
                caps,
                AntivixStoredCallsV25(budget.callStorage, callsOffset, callCount),
                evidence,
                ransomWords = ransom,
                behaviorV27 = behaviorV27,
            ).also { retain(id, it, cursor.at - start) }
        }
    }

    /** Read-only views of every stored method in insertion order. */
    fun readOnlyValuesV42(): Sequence<MethodFactsV25> = sequence {
        // Every id in order has a non-zero location, so each lookup returns a value; completed
        // records are decoded only when reached.
        repeat(count) { index -> yield(readOnlyV42(names.name(order[index]))!!) }
    }

    /** Reports name, owner, capability mask and ransom flag without decoding records. */
    fun forEachHeaderV42(consume: (String, String, Int, Boolean) -> Unit) {
        repeat(count) { index ->
            checkOpen()
            val id = order[index]
            val pending = active[id]
            // Pending facts report their live caps; completed ones use the mask and flag saved at
            // finish, so no record is read.
            consume(
                names.name(id),
                names.name(ownersV42[id]),
                pending?.caps?.fold(0) { mask, cap -> mask or (1 shl cap.ordinal) } ?: capsV42[id],
                pending?.ransomWords ?: ransomV42[id],
            )
        }
    }

    fun hasAnyCapV42(vararg caps: CapV25): Boolean {
        val wanted = caps.fold(0) { mask, cap -> mask or (1 shl cap.ordinal) }
        repeat(count) { index ->
            checkOpen()
            val id = order[index]
            val pending = active[id]
            // Stops at the first method with any wanted capability; pending methods are tested on
            // their live set.
            if (if (pending != null) pending.caps.any { it in caps } else capsV42[id] and wanted != 0)
                return true
        }
        return false
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, MethodFactsV25>>
        get() = object : AbstractMutableSet<MutableMap.MutableEntry<String, MethodFactsV25>>() {
            override val size get() = count

            override fun add(element: MutableMap.MutableEntry<String, MethodFactsV25>): Boolean =
                throw UnsupportedOperationException("Use put for new method definitions.")

            override fun iterator(): MutableIterator<MutableMap.MutableEntry<String, MethodFactsV25>> {
                var index = 0
                return object : MutableIterator<MutableMap.MutableEntry<String, MethodFactsV25>> {
                    override fun hasNext(): Boolean {
                        checkOpen()
                        return index < count
                    }

                    override fun next(): MutableMap.MutableEntry<String, MethodFactsV25> {
                        checkOpen()
                        if (index >= count) throw NoSuchElementException()
                        val key = names.name(order[index++])
                        // Goes through get, so completed values arrive as copies and pending ones
                        // as live instances.
                        val value = this@AntivixMethodStoreV25[key]!!
                        return object : MutableMap.MutableEntry<String, MethodFactsV25> {
                            override val key = key
                            override val value = value

                            override fun setValue(newValue: MethodFactsV25): MethodFactsV25 =
                                throw UnsupportedOperationException("Completed method facts are snapshots.")
                        }
                    }

                    override fun remove(): Unit =
                        throw UnsupportedOperationException("Method definitions are append-only.")
                }
            }
        }

    /**
     * Resets only the in-memory tables and cache; the file, its streams and position are left for
     * close.
     */
    override fun clear() {
        decoded.clear()
        decodedBytes = 0L
        active.clear()
        locations = LongArray(0)
        ownersV42 = IntArray(0)
        capsV42 = IntArray(0)
        ransomV42.clear()
        order = IntArray(0)
        count = 0
        completedCount = 0
    }

    /**
     * Reads a record big-endian, matching DataOutputStream, from page-sized blocks served by
     * readPages.
     */
    private inner class RecordCursor(var at: Long) {
        private var current: AntivixReadPagesV43.Page? = null

        private fun block(): AntivixReadPagesV43.Page {
            val block = current
            // Reuses the current block while at lies inside it; otherwise readPages is asked for
            // the page holding at, bounded by position.
            if (block != null && at in block.start until block.start + block.count) return block
            budget.check()
            return readPages.page(at, position, input!!).also { current = it }
        }

        fun readByte(): Int {
            val block = block()
            val value = block.bytes[(at - block.start).toInt()].toInt() and 255
            at++
            return value
        }

        /**
         * Kotlin evaluates operands left to right, so the four bytes are consumed in file order.
         */
        fun readInt() = (readByte() shl 24) or (readByte() shl 16) or
            (readByte() shl 8) or readByte()

        /**
         * Masking the low half keeps its sign bit from spreading into the high half.
         */
        fun readLong(): Long =
            (readInt().toLong() shl 32) or (readInt().toLong() and 0xffff_ffffL)

        fun bytes(length: Int): ByteArray {
            // Rejects negative lengths and lengths past the written bytes before allocating.
            if (length < 0 || length > position - at) throw IOException("Invalid method record length")
            val output = ByteArray(length)
            var copied = 0
            while (copied < length) {
                val block = block()
                val offset = (at - block.start).toInt()
                // Copies up to the end of the current block, so a string may span several pages.
                val count = minOf(block.count - offset, length - copied)
                block.bytes.copyInto(output, copied, offset, offset + count)
                at += count
                copied += count
            }
            return output
        }
    }

    private fun releaseFiles() {
        // Close and delete failures are ignored so that cleanup continues.
        @Suppress("TooGenericExceptionCaught") try {
            input?.close()
        } catch (_: IOException) {
        }
        output = null
        input = null
        @Suppress("TooGenericExceptionCaught") try {
            path?.delete()
        } catch (_: SecurityException) {
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private var closed = false

    override fun close() {
        if (closed) return // idempotent
        closed = true
        try {
            // The output stream is closed before releaseFiles deletes the file, and the finally
            // block clears state even if that close fails.
            output?.close()
        } catch (_: IOException) {
        } finally {
            releaseFiles()
            path = null
            readPages.clear()
            clear()
        }
    }
}

/**
 * Lets callers read a store without the copy made by get, while any other map is read normally.
 */
internal fun Map<String, MethodFactsV25>.factV42(key: String): MethodFactsV25? =
    if (this is AntivixMethodStoreV25) readOnlyV42(key) else this[key]

internal fun Map<String, MethodFactsV25>.factValuesV42(): Sequence<MethodFactsV25> =
    if (this is AntivixMethodStoreV25) readOnlyValuesV42() else values.asSequence()

internal fun Map<String, MethodFactsV25>.forEachHeaderV42(
    consume: (key: String, owner: String, capabilityMask: Int, ransomWords: Boolean) -> Unit
) {
    if (this is AntivixMethodStoreV25) {
        forEachHeaderV42(consume)
    } else {
        // For plain maps the mask is built from caps the same way finish builds it.
        for (fact in values) {
            var mask = 0
            for (capability in fact.caps) mask = mask or (1 shl capability.ordinal)
            consume(fact.key, fact.owner, mask, fact.ransomWords)
        }
    }
}
