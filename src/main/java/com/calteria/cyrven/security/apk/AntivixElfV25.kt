/*
 * Reads an ELF header and section table to report which of a fixed set of process-execution,
 * dynamic-loading, memory-protection and tracing functions the binary imports. It walks every
 * dynamic symbol section, validates the string table that section links to, and collects the
 * undefined symbol names that match a target. The budget is checked and progress is reported for
 * each section and every 512 symbols. Unsupported or malformed input throws ScanProblemV25 instead
 * of returning a partial set.
 */
package com.calteria.cyrven.security.apk

object AntivixElfV25 {

    @Throws(ScanProblemV25::class)
    fun imports(data: ByteArray, budget: ScanBudgetV25): Set<String> =
        imports(BytesV25(data), budget)

    // Dinamik sembol tablolarındaki tanımsız sembollerden izlenen çağrıları toplar.
    @Throws(ScanProblemV25::class)
    fun imports(b: BytesV25, budget: ScanBudgetV25): Set<String> {
        b.range(0, 16)
        // Byte 4 is the ELF class (1 for 32-bit, 2 for 64-bit). Bytes 5 and 6 must be 1, meaning
        // little-endian data and version 1.
        val is64 = when (b.u8(4)) {
            1 -> false
            2 -> true
            else -> throw ScanProblemV25("ELF türü desteklenmiyor.")
        }
        if (b.u8(5) != 1 || b.u8(6) != 1)
            throw ScanProblemV25("ELF byte sırası veya sürümü desteklenmiyor.")
        val headerSize = if (is64) 64 else 52
        b.range(0, headerSize)
        // Offsets and sizes must fit in an Int for array indexing. For 64-bit fields the upper 32
        // bits must be zero.
        fun rd(wide: Boolean, p: Int): Int {
            val v = b.u32(p)
            if (v > Int.MAX_VALUE || (wide && b.u32(p + 4) != 0L))
                throw ScanProblemV25("ELF konumu sınırların dışında.")
            return v.toInt()
        }

        val shOff = rd(is64, if (is64) 40 else 32)
        val shEntSize = b.u16(if (is64) 58 else 46)
        val shCount = b.u16(if (is64) 60 else 48)
        // Both zero means there is no section table at all, which is reported differently from a
        // malformed one.
        if (shOff == 0 && shCount == 0)
            throw ScanProblemV25("ELF bölüm tablosu yok; dış semboller tam incelenemedi.")
        if (shCount == 0 || shEntSize < if (is64) 64 else 40)
            throw ScanProblemV25("ELF bölüm tablosu desteklenmiyor.")
        b.table(shOff, shCount, shEntSize)
        fun section(index: Int): Int {
            if (index < 0 || index >= shCount) throw ScanProblemV25("ELF bölüm bağlantısı geçersiz.")
            return shOff + index * shEntSize
        }
        val targets = setOf(
            "system", "execve", "execl", "execvp", "popen", "dlopen", "mprotect", "ptrace"
        )
        val result = LinkedHashSet<String>()
        repeat(shCount) { i -> budget.check(); budget.progressV26?.fraction(i.toDouble() / maxOf(1, shCount))
            val sh = shOff + i * shEntSize
            // Section type 11 is SHT_DYNSYM. Other sections are skipped.
            if (b.u32(sh + 4) != 11L) return@repeat
            val symOff = rd(is64, sh + if (is64) 24 else 16)
            val symSize = rd(is64, sh + if (is64) 32 else 20)
            val symEntSize = rd(is64, sh + if (is64) 56 else 36)
            val strSh = section(b.offset(sh + if (is64) 40 else 24))
            // The linked section must be a string table (type 3), entries must be at least
            // symbol-sized, and the table must hold a whole number of entries.
            if (b.u32(strSh + 4) != 3L || symEntSize < (if (is64) 24 else 16) || symSize % symEntSize != 0)
                throw ScanProblemV25("ELF sembol tablosu geçersiz.")
            b.range(symOff, symSize)
            val strOff = rd(is64, strSh + if (is64) 24 else 16)
            val strSize = rd(is64, strSh + if (is64) 32 else 20)
            b.range(strOff, strSize)
            // A leading and trailing NUL guarantee that every name ends inside the table.
            if (strSize == 0 || b.u8(strOff) != 0 || b.u8(strOff + strSize - 1) != 0)
                throw ScanProblemV25("ELF sembol metin tablosu geçersiz.")
            // Masking with 0x1ff limits checks to every 512th symbol. For example, symbol 256 of
            // 512 in section 2 of 4 reports (2 + 0.5) / 4 = 0.625.
            repeat(symSize / symEntSize) { symbol -> if ((symbol and 0x1ff) == 0) { budget.check(); budget.progressV26?.fraction((i + symbol.toDouble() / maxOf(1, symSize / symEntSize)) / shCount) }
                val ent = symOff + symbol * symEntSize
                // Yalnız tanımsız (dışarıdan alınan) semboller incelenir.
                if (b.u16(ent + if (is64) 6 else 14) != 0) return@repeat
                val nameAt = b.offset(ent)
                if (nameAt >= strSize) throw ScanProblemV25("ELF sembol adı konumu geçersiz.")
                // Nine bytes fit the longest target, "mprotect", plus its NUL. A name with no NUL
                // in that span is longer than every target and is skipped.
                val raw = b.slice(strOff + nameAt, minOf(9, strSize - nameAt))
                val end = raw.indexOf(0.toByte()); if (end < 0) return@repeat
                val name = String(raw, 0, end, Charsets.US_ASCII)
                if (name in targets) result.add(name)
            }
        }
        return result
    }
}
