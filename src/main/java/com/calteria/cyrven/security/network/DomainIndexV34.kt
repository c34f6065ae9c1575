/*
 * Stores a sorted, duplicate-free set of ASCII domains in a compact binary file and answers
 * membership queries by binary search over a memory-mapped copy. build streams lines from a reader
 * and keeps what DomainsV34.entry accepts. It sorts them into 50,000-entry run files, merges the
 * runs through a priority queue into offset and string files, then writes the header and reloads
 * the result through load. load checks the whole layout before the constructor receives the
 * buffer, so contains can rely on ordered, in-range offsets. The temporary work directory exists
 * only while build runs.
 */
package com.calteria.cyrven.security.network

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.PriorityQueue

// Layout: magic (8), version (4), count (4), fetch time (8), count + 1 offsets, then the concatenated domains.
class DomainIndexV34 private constructor(
    private val bytes: ByteBuffer,
    val count: Int,
    val fetchedAt: Long
) {
    /**
     * Start of the domain bytes, after the 24-byte header and count + 1 offsets; for count 2 this
     * is 24 + 3 * 4 = 36.
     */
    private val base = 24 + (count + 1) * 4

    /**
     * Offset i is where domain i starts relative to base, and offset i + 1 is where it ends. Bytes
     * compare as unsigned, matching the order build writes for ASCII text.
     */
    fun contains(domain: String): Boolean {
        val target = domain.toByteArray(Charsets.US_ASCII)
        var low = 0
        var high = count - 1
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflowed.
            val mid = (low + high) ushr 1
            val start = bytes.getInt(24 + mid * 4)
            val end = bytes.getInt(24 + (mid + 1) * 4)
            var comparison = 0
            var index = 0
            while (index < target.size && index < end - start) {
                comparison = (target[index].toInt() and 0xff) -
                    (bytes.get(base + start + index).toInt() and 0xff)
                if (comparison != 0) break
                index++
            }
            // With an equal common prefix the length difference decides, so "a.co" sorts before
            // "a.com".
            if (comparison == 0) comparison = target.size - (end - start)
            if (comparison == 0) return true
            if (comparison < 0) high = mid - 1 else low = mid + 1
        }
        return false
    }

    companion object {
        private val magic = "AVN34IDX".toByteArray(Charsets.US_ASCII)

        fun load(file: File): DomainIndexV34 {
            // Only the channel is closed after mapping; the mapped buffer remains usable.
            val bytes = file.inputStream().channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
            bytes.order(ByteOrder.BIG_ENDIAN)
            // 28 bytes covers the header plus the first offset.
            require(bytes.limit() >= 28 && magic.indices.all { bytes.get(it) == magic[it] })
            require(bytes.getInt(8) == 1)
            val count = bytes.getInt(12)
            // Long arithmetic keeps the size check from overflowing for large counts.
            require(count in 1..5_000_000 && 28L + count * 4L <= bytes.limit())
            val base = 24 + (count + 1) * 4
            var previous = 0
            // Offsets must not decrease and must stay inside the file, and each domain spans 1 to
            // 253 bytes, so contains never reads past the buffer.
            for (index in 0..count) {
                val value = bytes.getInt(24 + index * 4)
                require(value >= previous && base.toLong() + value <= bytes.limit())
                if (index > 0) require(value - previous in 1..253)
                previous = value
            }
            // The last offset must end exactly at the end of the file.
            require(base + previous == bytes.limit())
            return DomainIndexV34(bytes, count, bytes.getLong(16))
        }

        fun build(
            input: Reader,
            output: File,
            fetchedAt: Long,
            minimum: Int = 100
        ): DomainIndexV34 {
            // reader is the index of the run file a queued domain came from.
            data class Item(val domain: String, val reader: Int)

            // The nanoTime suffix gives each build its own directory name; require fails if mkdirs
            // cannot create it.
            val work = File(output.parentFile, "${output.name}.work-${System.nanoTime()}")
            require(work.mkdirs())
            val runs = mutableListOf<File>()
            val chunk = ArrayList<String>(50_000)
            var lines = 0L
            var declared = 0
            val readers = mutableListOf<BufferedReader>()
            val reader = (input as? BufferedReader) ?: BufferedReader(input, 8 * 1024)
            // Writes the current chunk as one sorted, deduplicated run file, so each run is
            // already in merge order.
            fun flush() {
                if (chunk.isEmpty()) return
                val run = File(work, "run-${runs.size}")
                BufferedWriter(run.writer(Charsets.US_ASCII), 8 * 1024).use { writer ->
                    chunk.distinct().sorted().forEach { writer.append(it).append('\n') }
                }
                runs += run
                chunk.clear()
            }
            try {
                while (true) {
                    val value = StringBuilder()
                    var character = 0
                    // Reads one line by hand so that a line over 4096 characters fails at once;
                    // carriage returns are dropped.
                    while (true) {
                        character = reader.read()
                        if (character == -1 || character == '\n'.code) break
                        if (value.length >= 4096) throw IOException("Adres listesinin biçimi geçersiz.")
                        if (character != '\r'.code) value.append(character.toChar())
                    }
                    // End of input with nothing pending stops reading; a final line without a
                    // newline is still processed below.
                    if (character == -1 && value.isEmpty()) break
                    if (++lines > 5_500_000) throw IOException("Adres listesi beklenen biçimi aşıyor.")
                    val line = value.toString()
                    // Header comments may declare the expected total, such as "Entries: 1,234" or
                    // "| 1234 domains"; the largest number seen is kept for the completeness
                    // check.
                    if (line.startsWith("#")) {
                        Regex("""(?:Entries\s*:\s*|\|\s*)([0-9,]+)(?:\s+domains)?""", RegexOption.IGNORE_CASE)
                            .find(line)
                            ?.groupValues
                            ?.get(1)
                            ?.replace(",", "")
                            ?.toIntOrNull()
                            ?.takeIf { it > declared }
                            ?.let { declared = it }
                    }
                    DomainsV34.entry(line)?.let(chunk::add)
                    if (chunk.size >= 50_000) flush()
                    if (character == -1) break
                }
                flush()
                // Equal domains are ordered by run index, so the merge order is fully defined.
                val queue = PriorityQueue<Item>(
                    compareBy<Item> { it.domain }.thenBy { it.reader }
                )
                runs.forEachIndexed { index, run ->
                    readers += BufferedReader(InputStreamReader(FileInputStream(run), Charsets.US_ASCII), 8 * 1024)
                    readers[index].readLine()?.let { queue += Item(it, index) }
                }
                val offsetsFile = File(work, "offsets")
                val stringsFile = File(work, "strings")
                var count = 0
                var offset = 0
                var previous: String? = null
                DataOutputStream(BufferedOutputStream(FileOutputStream(offsetsFile))).use { offsets ->
                    stringsFile.outputStream().buffered().use { strings ->
                        while (queue.isNotEmpty()) {
                            val current = queue.remove()
                            // The same domain can appear in several runs; comparing with the last
                            // written one drops the repeats.
                            if (current.domain != previous) {
                                require(count < 5_000_000)
                                offsets.writeInt(offset)
                                val encoded = current.domain.toByteArray(Charsets.US_ASCII)
                                strings.write(encoded)
                                offset += encoded.size
                                count += 1
                                previous = current.domain
                            }
                            // Refills from the run just consumed, so the queue holds the smallest
                            // unread line of each run that still has lines.
                            readers[current.reader].readLine()?.let { queue += Item(it, current.reader) }
                        }
                        // This final offset closes the last domain, giving count + 1 offsets.
                        offsets.writeInt(offset)
                    }
                }
                // Rejects a list smaller than minimum or, when a total was declared, below 95% of
                // it: a declared 1,000,000 needs at least 950,000 domains.
                if (count < minimum || declared > 0 && count * 100L < declared * 95L) throw IOException("Adres listesi eksik geldi.")
                output.outputStream().buffered().use { result ->
                    val data = DataOutputStream(result)
                    data.write(magic)
                    data.writeInt(1)
                    data.writeInt(count)
                    data.writeLong(fetchedAt)
                    offsetsFile.inputStream().use { it.copyTo(result) }
                    stringsFile.inputStream().use { it.copyTo(result) }
                }
                // Opening in append mode leaves the contents intact while syncing the file
                // descriptor to storage.
                java.io.FileOutputStream(output, true).use { it.fd.sync() }
                // Reloading runs every load check on the written file before it is returned.
                return load(output)
            } finally {
                // Runs on success and on failure, closing the run readers before the work
                // directory and its files are removed.
                readers.forEach { runCatching { it.close() } }
                work.deleteRecursively()
            }
        }
    }
}
