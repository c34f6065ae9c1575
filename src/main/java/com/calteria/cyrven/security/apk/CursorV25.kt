/*
 * Reads a byte buffer in order between pos and end (32-bit ints, length-prefixed blocks as nested
 * cursors, and DEX LEB128 values), throwing ScanProblemV25 on an overrun or a bad encoding.
 */
package com.calteria.cyrven.security.apk

internal class CursorV25(
    val bytes: BytesV25,
    var pos: Int = 0,
    val end: Int = bytes.size
) {
    @Throws(ScanProblemV25::class)
    fun take(n: Int): Int {
        // Long math keeps pos + n from overflowing, and a negative n from a corrupt length is
        // rejected too.
        if (n < 0 || pos.toLong() + n > end) throw ScanProblemV25("Kesilmiş veri yapısı.")
        val p = pos
        pos += n
        bytes.range(p, n)
        return p
    }

    @Throws(ScanProblemV25::class)
    fun int_() = bytes.i32(take(4))

    // Reads a length-prefixed block as a sub-cursor.
    @Throws(ScanProblemV25::class)
    fun lp(): CursorV25 {
        val n = int_()
        val p = take(n)
        // This cursor has already skipped the whole block, so the sub-cursor sees only its n
        // bytes.
        return CursorV25(bytes, p, p + n)
    }

    @Throws(ScanProblemV25::class)
    fun raw(): ByteArray = bytes.slice(pos, end - pos)

    // Reads an unsigned LEB128 value that must fit in a non-negative Int.
    @Throws(ScanProblemV25::class)
    fun uleb(): Int {
        var result = 0L
        repeat(5) { i ->
            val b = bytes.u8(take(1))
            // Four bytes hold 28 bits, so a fifth byte may add only 4 more.
            if (i == 4 && b and 0xf0 != 0) throw ScanProblemV25("Geçersiz DEX değişken uzunluğu.")
            result = result or ((b and 0x7f).toLong() shl (i * 7))
            if (b and 0x80 == 0) {
                if (result > Int.MAX_VALUE) throw ScanProblemV25("DEX değeri desteklenen aralığın dışında.")
                return result.toInt()
            }
        }
        throw ScanProblemV25("Geçersiz DEX değişken uzunluğu.")
    }

    // Reads a signed LEB128 value, sign-extending from the last byte read.
    @Throws(ScanProblemV25::class)
    fun slebV27(): Int {
        var result = 0
        repeat(5) { i ->
            val b = bytes.u8(take(1))
            if (i == 4 && b and 0x70 !in setOf(0, 0x70)) throw ScanProblemV25("Geçersiz DEX işaretli uzunluğu.")
            result = result or ((b and 0x7f) shl (i * 7))
            if (b and 0x80 == 0) {
                // For example, the single byte 0x7f has bit 0x40 set, so 127 is extended to -1.
                return if (i < 4 && b and 0x40 != 0) result or ((-1) shl ((i + 1) * 7)) else result
            }
        }
        throw ScanProblemV25("Geçersiz DEX işaretli uzunluğu.")
    }

    @Throws(ScanProblemV25::class)
    fun done() {
        // Lets callers require that a block was fully consumed.
        if (pos != end) throw ScanProblemV25("Veri yapısının sonunda beklenmeyen içerik var.")
    }
}
