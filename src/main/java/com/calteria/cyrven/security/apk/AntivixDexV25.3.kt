package com.calteria.cyrven.security.apk

import java.util.ArrayDeque
import java.util.BitSet
import java.util.HashMap
import java.util.HashSet
import java.util.TreeMap

// Parses DEX methods and checks calling conventions and instruction widths before abstract execution starts.
class AntivixDexV25(
    private val b: BytesV25,
    private val path: String,
    private val budget: ScanBudgetV25,
) {
    companion object {
        // Only DEX values defined as two registers are wide; array element types use one array register.
        private val wideNamesV41 = setOf("D", "J")
    }

    private fun width(p: Int, total: Int, base: Int): Int {
        val unit = b.u16(base + p * 2)
        val op = unit and 0xff
        // A nonzero unit with low byte 0 is a payload pseudo-instruction (switch or array data); a
        // plain zero unit is a one-unit nop.
        if (op == 0 && unit != 0) {
            // Payloads must start on an even code unit, which keeps them 4-byte aligned within the
            // method.
            if (p % 2 != 0) throw ScanProblemV25("$path: DEX veri hizalaması geçersiz.")
            val n = when (unit) {
                0x100 -> {
                    b.range(base + p * 2, 8)
                    // Packed-switch has 4 header units plus 2 per target; 3 targets give 4 + 6 =
                    // 10 units.
                    4L + b.u16(base + p * 2 + 2) * 2L
                }
                0x200 -> {
                    b.range(base + p * 2, 4)
                    // Sparse-switch has 2 header units plus a 2-unit key and a 2-unit target per
                    // entry; 3 entries give 2 + 12 = 14 units.
                    2L + b.u16(base + p * 2 + 2) * 4L
                }
                0x300 -> {
                    b.range(base + p * 2, 8)
                    val element = b.u16(base + p * 2 + 2)
                    if (element !in setOf(1, 2, 4, 8)) throw ScanProblemV25("$path: DEX dizi eleman boyutu geçersiz.")
                    // Array data has 4 header units, then element bytes rounded up to whole units;
                    // 3 four-byte elements give 4 + (12 + 1) / 2 = 10.
                    4L + (element * b.u32(base + p * 2 + 4) + 1L) / 2L
                }
                else -> throw ScanProblemV25("$path: Bilinmeyen DEX veri talimatı.")
            }
            // Sizes are kept as Long so a huge declared count is rejected here instead of
            // overflowing Int.
            if (n > total - p) throw ScanProblemV25("$path: Kesilmiş DEX veri talimatı.")
            return n.toInt()
        }
        return when (op) {
            0 -> 1
            0x01, 0x04, 0x07,
            in 0x0a..0x12,
            0x1d, 0x1e, 0x21, 0x27, 0x28,
            in 0x7b..0x8f,
            in 0xb0..0xcf -> 1
            0x02, 0x05, 0x08, 0x13, 0x15, 0x16,
            0x19, 0x1a, 0x1c, 0x1f, 0x20, 0x22, 0x23,
            0x29, in 0x2d..0x3d, in 0x44..0x6d,
            in 0x90..0xaf, in 0xd0..0xe2,
            0xfe, 0xff -> 2
            0x03, 0x06, 0x09, 0x14, 0x17, 0x1b,
            in 0x24..0x26, in 0x2a..0x2c,
            in 0x6e..0x72, in 0x74..0x78, 0xfc, 0xfd -> 3
            0x18 -> 5
            0xfa, 0xfb -> 4
            else -> throw ScanProblemV25("$path: DEX opcode desteklenmiyor (0x${op.toString(16)}).")
        }
    }

    private fun code(start: Int, f: MethodFactsV25, progress: ((Double) -> Unit)? = null) {
        b.range(start, 16)
        // code_item header: registers, ins, outs, tries, debug offset, then the unit count at +12
        // and instructions at +16.
        val registers = b.u16(start)
        val ins = b.u16(start + 2)
        val tries = b.u16(start + 6)
        val units = b.offset(start + 12)
        val base = start + 16
        budget.limits.maxMethodUnitsV45?.let { limit ->
            if (units > limit) throw AntivixWorkLimitV45("$path: Çok büyük bir metodun ayrıntılı incelemesi sınırlı kaldı.")
        }
        if (registers < ins) throw ScanProblemV25("$path: Metot register başlığı geçersiz.")
        b.table(base, units, 2)
        val starts = BitSet(units)
        var pc = 0
        while (pc < units) {
            budget.instruction()
            // The decoding pass reports the first 20% of progress.
            if ((pc and 0xfff) == 0) progress?.invoke(pc * .2 / maxOf(1, units))
            val w = width(pc, units, base)
            if (w > units - pc) throw ScanProblemV25("$path: Kesilmiş DEX talimatı.")
            starts.set(pc)
            pc += w
        }
        val heads = sortedSetOf<Int>()
        if (units > 0) heads.add(0)
        fun unit(p: Int): Int {
            if (p !in 0 until units) throw ScanProblemV25("$path: DEX talimat konumu geçersiz.")
            return b.u16(base + p * 2)
        }
        fun s32(p: Int) = unit(p) or (unit(p + 1) shl 16)
        fun next(p: Int) = starts.nextSetBit(p + 1).takeIf { it >= 0 } ?: units
        fun target(p: Long): Int {
            // A branch target must be in range and land on an instruction start.
            if (p !in 0..<units.toLong() || !starts.get(p.toInt())) throw ScanProblemV25("$path: DEX dal hedefi geçersiz.")
            heads.add(p.toInt())
            return p.toInt()
        }
        val branches = HashMap<Int, List<Int>>()
        pc = 0
        while (pc < units) {
            if ((pc and 0xfff) == 0) budget.check()
            val op = unit(pc) and 0xff
            val nx = next(pc)
            when {
                // goto keeps a signed 8-bit offset in the high byte of its first unit.
                op == 0x28 -> branches[pc] = listOf(target(pc + (unit(pc) shr 8).toByte().toLong()))
                op == 0x29 -> branches[pc] = listOf(target(pc + unit(pc + 1).toShort().toLong()))
                op == 0x2a -> branches[pc] = listOf(target(pc + s32(pc + 1).toLong()))
                // Conditional branches list both the taken target and the fall-through, when one
                // exists.
                op in 0x32..0x3d -> branches[pc] = listOf(target(pc + unit(pc + 1).toShort().toLong())) +
                    if (nx < units) listOf(nx) else emptyList()
                op == 0x2b || op == 0x2c -> {
                    val payload = target(pc + s32(pc + 1).toLong())
                    if (unit(payload) != if (op == 0x2b) 0x100 else 0x200) throw ScanProblemV25("$path: DEX switch verisi uyuşmuyor.")
                    val n = unit(payload + 1)
                    // Packed-switch targets follow its 4-unit header; sparse-switch targets follow
                    // the 2-unit header and n two-unit keys. Targets are relative to the switch
                    // instruction, not to the payload.
                    val tt = payload + if (op == 0x2b) 4 else 2 + n * 2
                    branches[pc] = (0 until n).map { target(pc + s32(tt + it * 2).toLong()) } +
                        if (nx < units) listOf(nx) else emptyList()
                }
                op == 0x26 -> {
                    val payload = target(pc + s32(pc + 1).toLong())
                    if (unit(payload) != 0x300) throw ScanProblemV25("$path: DEX array verisi uyuşmuyor.")
                }
            }
            // Returns, throw and every branch end a block, so the following instruction becomes a
            // block head.
            if (op in 0x0e..0x11 || op == 0x27 || pc in branches) if (nx < units) heads.add(nx)
            pc = nx
        }
        val handlers = HashSet<Int>()
        val protectedRanges = TreeMap<Int, Pair<Int, List<Int>>>()
        if (tries > 0) {
            // The try table follows the instructions and is padded to 4-byte alignment when the
            // unit count is odd.
            val t = base + units * 2 + if (units % 2 != 0) 2 else 0
            b.table(t, tries, 8)
            val encoded = t + tries * 8
            val c = CursorV25(b, encoded)
            val n = c.uleb()
            val offsets = HashMap<Int, List<Int>>()
            repeat(n) {
                // Handler lists are keyed by their byte offset inside the encoded list, which is
                // the value try items refer to.
                val i = c.pos - encoded
                val list = mutableListOf<Int>()
                val slebV27 = c.slebV27()
                // A negative size means that many typed handlers plus a catch-all;
                // abs(Int.MIN_VALUE) would stay negative.
                if (slebV27 == Int.MIN_VALUE) throw ScanProblemV25("Geçersiz DEX yakalama sayısı.")
                repeat(kotlin.math.abs(slebV27)) { type(c.uleb()); list += target(c.uleb().toLong()) }
                // A size of zero or less adds a trailing catch-all address.
                if (slebV27 <= 0) list += target(c.uleb().toLong())
                handlers += list
                offsets[i] = list
            }
            repeat(tries) {
                val i = t + it * 8
                val offset = b.offset(i)
                val u16 = b.u16(i + 4)
                // A try range must be non-empty, lie inside the code, and start and end on
                // instruction boundaries.
                if (u16 == 0 || offset + u16.toLong() > units || !starts[offset] ||
                    offset + u16 < units && !starts[offset + u16] ||
                    !offsets.containsKey(b.u16(i + 6))
                ) throw ScanProblemV25("$path: DEX hata yakalama aralığı geçersiz.")
                // Try items must be sorted by start address without overlap, so each start is
                // checked against the previous end.
                if (protectedRanges.lastEntry()?.value?.let { it.first > offset } == true) {
                    throw ScanProblemV25("$path: DEX hata yakalama aralıkları örtüşüyor.")
                }
                protectedRanges[offset] = Pair(offset + u16, offsets[b.u16(i + 6)]!!)
            }
        }
        val blocks = heads.toList()
        val fieldSlotsV28 = HashMap<String, Int>()
        if (budget.limits.deviceDeepV45) {
            indicatorsV45(f, registers, units, base, starts, heads)
            progress?.invoke(1.0)
            return
        }
        // Each field and receiver pair gets its own negative slot number.
        fun fieldSlotV28(id: Int, receiver: String): Int =
            fieldSlotsV28.getOrPut("$id|$receiver") { -fieldSlotsV28.size - 1 }
        val inputs = HashMap<Int, Map<Int, Value>>()
        val queue = ArrayDeque<Int>()
        val queued = HashSet<Int>()
        // Argument registers sit at the tail of registers_size; wide types take two slots.
        val initial = HashMap<Int, Value>()
        val signature = f.key.substringAfter("->")
        val params = signature.substringAfter('(').substringBefore(')')
        var register = registers - ins
        var parameter = 0; var s = 0
        // Extra input registers beyond the declared parameters hold the implicit receiver of an
        // instance method.
        if (ins > parameterSlotsV27(params)) {
            initial[register] = Value(
                exactObject = f.owner, key = "${f.key}:this", paramsV25 = setOf("P:0"),
                bodyParamsV30 = if (networkChannelsV30(f.owner)) setOf("P:0:B") else emptySet(),
                tokenParamsV30 = if (networkChannelsV30(f.owner)) setOf("P:0:T") else emptySet(),
                paramLiteralsV31 = if (literalChannelsV30(f.owner)) setOf("P:0:L") else emptySet(),
                bodyTextParamsV31 = setOf("P:0:Y"),
            )
            register++
        }
        while (s < params.length) {
            val begin = s
            while (s < params.length && params[s] == '[') s++
            if (s >= params.length) throw ScanProblemV25("Geçersiz DEX parametre türü.")
            if (params[s] == 'L') { s = params.indexOf(';', s); if (s < 0) throw ScanProblemV25("Geçersiz DEX parametre türü."); s++ } else s++
            val t = params.substring(begin, s)
            if (register >= registers) throw ScanProblemV25("DEX giriş register sayısı uyuşmuyor.")
            val p = parameter++
            initial[register] = Value(
                exactObject = t,
                key = "${f.key}:p$p", paramsV25 = setOf("P:${register - (registers - ins)}"),
                bodyParamsV30 = if (networkChannelsV30(t)) setOf("P:${register - (registers - ins)}:B") else emptySet(),
                tokenParamsV30 = if (networkChannelsV30(t)) setOf("P:${register - (registers - ins)}:T") else emptySet(),
                paramLiteralsV31 = if (literalChannelsV30(t)) setOf("P:${register - (registers - ins)}:L") else emptySet(),
                bodyTextParamsV31 = if (t.startsWith('L') || t.startsWith('[')) setOf("P:${register - (registers - ins)}:Y") else emptySet(),
                receiverV27 = if (t == "Ljava/io/File;") "${f.key}:p$p" else "",
                arrayLength = if (t == "[Ljava/lang/Object;" && signature.startsWith("call(")) 16 else 0,
            )
            register += if (t in wideNamesV41) 2 else 1
        }
        var exceptionEdge: ((Int, Map<Int, Value>) -> Unit)? = null
        val emittedEventsV30 = hashSetOf<BehaviorEventV27>()
        // A single block with no handlers is straight-line code and needs only one reporting pass.
        if (blocks.size == 1 && handlers.isEmpty()) {
            execute(0, units, initial, true)
            progress?.invoke(1.0)
            return
        }
        // Any instruction inside a try range passes its current state to every handler of that
        // range.
        exceptionEdge = { pc, state ->
            val range = protectedRanges.floorEntry(pc)
            if (range != null && pc < range.value.first) range.value.second.forEach { enqueue(it, state) }
        }
        if (units > 0) enqueue(0, initial)
        while (queue.isNotEmpty()) {
            budget.check()
            val head = queue.removeFirst(); queued.remove(head)
            val index = blocks.binarySearch(head)
            val end = blocks.getOrNull(index + 1) ?: units
            val incoming = inputs[head]!!
            val output = execute(head, end, incoming, false)
            val last = starts.previousSetBit(end - 1)
            if (last >= head) {
                val op = unit(last) and 0xff
                for (successor in branches[last] ?: if (op !in 0x0e..0x11 && op != 0x27 &&
                        (op != 0 || unit(last) == 0) && end < units
                    ) listOf(end) else emptyList()) enqueue(successor, output)
            }
        }
        // After the worklist settles, each reached block is run once more with reporting on;
        // blocks that never got input are skipped.
        for (head in blocks) {
            val incoming = inputs[head] ?: continue
            val index = blocks.binarySearch(head)
            val end = blocks.getOrNull(index + 1) ?: units
            execute(head, end, incoming, true)
            progress?.invoke(.2 + head * .8 / maxOf(1, units))
        }
    }

}
