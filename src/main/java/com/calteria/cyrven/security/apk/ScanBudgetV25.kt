/*
 * Counts scan work (expanded bytes, archive entries, methods, call edges, instructions and
 * invokes) against ApkScanLimitsV25, and throws once a limit, a cancellation or the time budget is
 * reached. It also owns the temporary stores for method facts, calls and payloads, and close()
 * releases all three. newFactMap may be called at most once, and it switches call storage to
 * disk-only.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.io.File
import java.util.EnumSet

class ScanBudgetV25(
    val limits: ApkScanLimitsV25,
    private val tempDirectory: File? = null,
    private val continueScan: () -> Boolean = { true },
    private val clockV45: () -> Long = { System.nanoTime() / 1_000_000 },
) : Closeable {
    var expanded = 0L
    private var entryTotal = 0L
    private var methodTotal = 0L
    var edges = 0L
    var instructions = 0L
    var invokes = 0
    // Captured at construction, so maxWorkMillisV45 counts from when the budget is created.
    private val beganV45 = clockV45()
    private var factStorage: AntivixMethodStoreV25? = null
    var progressV26: ScanProgressSpanV26? = null
    val callStorage = AntivixCallStorageV25(this, tempDirectory, limits.callGraphMemoryBytes)

    fun newFactMap(): MutableMap<String, MethodFactsV25> {
        // A second call fails with IllegalStateException.
        check(factStorage == null)
        callStorage.diskOnly = true
        return AntivixMethodStoreV25(this, tempDirectory).also { factStorage = it }
    }

    fun newFacts(key: String, owner: String): MethodFactsV25 {
        return MethodFactsV25(
            key = callStorage.names.name(callStorage.names.id(key)),
            owner = callStorage.names.name(callStorage.names.id(owner)),
            caps = EnumSet.noneOf(CapV25::class.java),
            calls = AntivixMethodCallsV25(callStorage, this),
        )
    }

    @Throws(ScanProblemV25::class)
    fun finishCalls(facts: MethodFactsV25) {
        (facts.calls as? AntivixMethodCallsV25)?.finish()
        // factStorage exists only after newFactMap, so before then this only finishes the calls.
        factStorage?.finish(facts)
    }

    override fun close() {
        // The nested finally blocks make each store close even when an earlier close throws.
        try {
            factStorage?.close()
        } finally {
            try {
                callStorage.close()
            } finally {
                payloadStorage.close()
            }
        }
    }

    internal val payloadStorage = AntivixPayloadStorageV25(this, tempDirectory)

    // The counters are Long, and these getters clamp them at Int.MAX_VALUE.
    val entries: Int get() = entryTotal.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val methods: Int get() = methodTotal.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun invoke() {
        // Saturates at Int.MAX_VALUE instead of wrapping negative.
        if (invokes < Int.MAX_VALUE) invokes++
    }

    fun check() {
        if (Thread.currentThread().isInterrupted || !continueScan()) throw ScanProblemV25("Tarama iptal edildi.")
        val limit = limits.maxWorkMillisV45
        if (limit != null && clockV45() - beganV45 >= limit) {
            throw AntivixWorkLimitV45(
                "Bu öğenin ayrıntılı inceleme süresi doldu; inceleme sınırlı kaldı.",
            )
        }
    }

    fun bytes(count: Int) {
        // The comparison is count > max - expanded rather than expanded + count > max, which
        // avoids overflow. For example, with max 100 and expanded 90, a count of 11 exceeds 10 and
        // throws.
        if (
            count < 0 ||
            count > limits.maxExpandedBytes - expanded
        ) throw ScanProblemV25("Açılan içerik boyutu sınırına ulaştı.")
        expanded += count
        check()
    }

    @Throws(ScanProblemV25::class)
    fun entry() {
        entryTotal++
        if (entryTotal > limits.maxEntries) throw ScanProblemV25("Arşiv dosya sayısı sınırına ulaştı.")
        check()
    }

    @Throws(ScanProblemV25::class)
    fun method() {
        methodTotal++
        if (limits.maxMethods?.let { methodTotal > it } == true) throw ScanProblemV25("Kod metodu sınırına ulaştı.")
        check()
    }

    @Throws(AntivixWorkLimitV45::class)
    fun edge() {
        edges++
        val limit = limits.maxEdgesV45
        if (limit != null && edges > limit) throw AntivixWorkLimitV45("Kod ilişki sayısı inceleme bütçesini aştı.")
        // The edge limit is tested on every call, but cancellation and time are checked only every
        // 4096 edges, when the low 12 bits are zero.
        if (edges and 0xFFF == 0L) check()
    }

    @Throws(ScanProblemV25::class)
    fun instruction() {
        instructions++
        if (limits.maxInstructions?.let { instructions > it } == true) throw ScanProblemV25("Kod inceleme sınırına ulaştı.")
        // The same every-4096 pacing of check() applies here as for edges.
        if (instructions and 0xFFF == 0L) check()
    }
}
