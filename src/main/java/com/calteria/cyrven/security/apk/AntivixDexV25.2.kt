package com.calteria.cyrven.security.apk

import java.security.MessageDigest
import java.util.BitSet
import java.util.zip.Adler32

/**
 * Parses one DEX file: checks header, checksums and tables, then records a facts entry for every
 * method that has code. Decoded strings and method refs are cached per id.
 */
class AntivixDexV25(
    private val bytes: BytesV25,
    private val path: String,
    private val budget: ScanBudgetV25,
    private val facts: MutableMap<String, MethodFactsV25>,
    private val hierarchyV28: MutableMap<String, String>,
    private val strings: LinkedHashMap<Int, String>,
    private val textAllocationLimit: Long,
    private val textCacheLimit: Long,
    private val parents: HashMap<String, String> = HashMap(),
    private val definedMethodsV29: BitSet = BitSet(),
    private val scopeKey: String = "",
) {
    private var stringCount = 0
    private var stringOff = 0
    private var typeCount = 0
    private var typeOff = 0
    private var protoCount = 0
    private var protoOff = 0
    private var fieldCountV27 = 0
    private var fieldOffV27 = 0
    private lateinit var methods: Array<Ref?>
    private var methodCount = 0
    private var methodOff = 0
    private var callSiteCount = 0
    private var callSiteOff = 0
    private var handleCount = 0
    private var handleOff = 0
    private var stringMemory = 0L

    fun scan() {
        // The DEX header is 112 bytes. Every fixed offset read below lies inside it.
        bytes.range(0, 112)
        val header = bytes.slice(0, 8)
        val version = String(header.copyOfRange(4, 7), Charsets.US_ASCII)
        if (
            !header.copyOfRange(0, 4).contentEquals(byteArrayOf('d'.code.toByte(), 'e'.code.toByte(), 'x'.code.toByte(), '\n'.code.toByte())) ||
            header[7] != 0.toByte() ||
            version !in setOf("035", "037", "038", "039", "040")
        ) {
            throw ScanProblemV25("$path: DEX sürümü desteklenmiyor.")
        }
        // Fields at 32, 36 and 40 are file size, header size and endian tag. Only the
        // little-endian tag is accepted.
        if (
            bytes.offset(32).toLong() != bytes.size ||
            bytes.offset(36) != 112 ||
            bytes.u32(40) != 0x12345678L
        ) {
            throw ScanProblemV25("$path: DEX başlığı veya dosya boyutu geçersiz.")
        }

        var checked = 0L
        val adler = Adler32()
        // Adler-32 covers everything after the magic and checksum (offset 12). SHA-1 covers
        // everything after the signature (offset 32). Each pass fills 6% of progress, and class
        // scanning starts at 15%.
        bytes.chunks(12, bytes.size - 12) { chunk, start, size ->
            adler.update(chunk, start, size)
            checked += size
            budget.progressV26?.fraction(checked * 0.06 / maxOf(1L, bytes.size - 12))
        }
        val adlerValue = adler.value
        checked = 0L
        val sha = MessageDigest.getInstance("SHA-1").also {
            bytes.chunks(32, bytes.size - 32) { chunk, start, size ->
                it.update(chunk, start, size)
                checked += size
                budget.progressV26?.fraction(0.06 + checked * 0.06 / maxOf(1L, bytes.size - 32))
            }
        }.digest()
        // The checksum is stored at 8 and the 20-byte signature at 12.
        if (adlerValue != bytes.u32(8) || !sha.contentEquals(bytes.slice(12, 20))) {
            throw ScanProblemV25("$path: DEX bütünlüğü doğrulanamadı.")
        }

        val dataSize = bytes.offset(104)
        val dataOff = bytes.offset(108)
        // The data section must end exactly at end of file.
        if (dataOff < 112 || dataOff.toLong() + dataSize != bytes.size.toLong()) {
            throw ScanProblemV25("$path: DEX veri alanı geçersiz.")
        }

        // Each header pair is a count plus an offset. Widths are the DEX item sizes: string and
        // type ids 4, proto 12, field and method 8, class def 32.
        stringCount = table(56, 4, Int.MAX_VALUE)
        stringOff = bytes.offset(60)
        typeCount = table(64, 4, 65_535)
        typeOff = bytes.offset(68)
        protoCount = table(72, 12, 65_535)
        protoOff = bytes.offset(76)
        fieldCountV27 = table(80, 8, 65_536)
        fieldOffV27 = bytes.offset(84)
        methodCount = table(88, 8, 65_536)
        methodOff = bytes.offset(92)
        val classCount = table(96, 32, 65_535)
        val classOff = bytes.offset(100)
        methods = arrayOfNulls(methodCount)

        val mapOff = bytes.offset(52)
        if (mapOff < dataOff) {
            throw ScanProblemV25("$path: DEX bölüm haritası geçersiz.")
        }
        // The map list starts with a u32 item count. Each item is 12 bytes: type u16, unused u16,
        // size u32, offset u32.
        val maps = bytes.offset(mapOff)
        if (maps > 256) {
            throw ScanProblemV25("$path: DEX bölüm haritası aşırı uzun.")
        }
        bytes.table(mapOff + 4, maps, 12)
        val mapTypes = HashSet<Int>()
        repeat(maps) {
            val p = mapOff + 4 + it * 12
            val type = bytes.u16(p)
            if (!mapTypes.add(type)) {
                throw ScanProblemV25("$path: DEX bölüm haritasında yinelenen tür var.")
            }
            // Map type 7 holds call site ids and type 8 holds method handles.
            if (type == 7) {
                callSiteCount = bytes.offset(p + 4)
                callSiteOff = bytes.offset(p + 8)
                if (callSiteCount > 65_536) {
                    throw ScanProblemV25("DEX call-site sınırını aştı.")
                }
                bytes.table(callSiteOff, callSiteCount, 4)
            }
            if (type == 8) {
                handleCount = bytes.offset(p + 4)
                handleOff = bytes.offset(p + 8)
                if (handleCount > 65_536) {
                    throw ScanProblemV25("DEX method-handle sınırını aştı.")
                }
                bytes.table(handleOff, handleCount, 8)
            }
        }

        // First pass: records superclasses and marks every defined method index. This must finish
        // before method() is first called, because method() caches each Ref with its defined flag.
        repeat(classCount) { index ->
            val p = classOff + index * 32
            // A superclass of 0xffffffff means no superclass.
            if (bytes.u32(p + 8) != 0xffffffffL) {
                parents[type(bytes.offset(p))] = type(bytes.offset(p + 8))
            }
            if (scopeKey.isEmpty()) {
                val owner = type(bytes.offset(p))
                if (owner in hierarchyV28) throw ScanProblemV25("$path: Yinelenen sınıf tanımı.")
                budget.limits.maxNamesV45?.let {
                    if (hierarchyV28.size >= it) throw AntivixWorkLimitV45("Sınıf isim tablosu bellek bütçesini aştı.")
                }
                hierarchyV28[owner] = parents[owner].orEmpty()
            }
            val classData = bytes.offset(p + 24)
            if (classData != 0) {
                val c = CursorV25(bytes, classData)
                // class_data starts with four ULEB counts: static fields, instance fields, direct
                // methods, virtual methods.
                val fields = c.uleb(); val instanceFields = c.uleb(); val directMethods = c.uleb(); val virtualMethods = c.uleb()
                if (fields.toLong() + instanceFields > 65_535 * 2L || directMethods.toLong() + virtualMethods > methodCount) {
                    throw ScanProblemV25("$path: Sınıf üye sayısı geçersiz.")
                }
                repeat(fields + instanceFields) { c.uleb(); c.uleb() }
                repeat(2) { section ->
                    var index = 0L
                    repeat(if (section == 0) directMethods else virtualMethods) {
                        index += c.uleb()
                        c.uleb(); c.uleb()
                        if (index >= methodCount) throw ScanProblemV25("$path: Metot kimliği geçersiz.")
                        definedMethodsV29.set(index.toInt())
                    }
                }
            }
        }

        val seenCode = HashSet<Int>()
        val seenMethods = HashSet<Int>()
        repeat(classCount) { classIndex ->
            budget.check()
            budget.progressV26?.fraction(0.15 + classIndex * 0.85 / maxOf(1.0, classCount.toDouble()))
            val p = classOff + classIndex * 32
            val owner = type(bytes.offset(p))
            val classData = bytes.offset(p + 24)
            if (classData == 0) return@repeat
            if (classData < dataOff) throw ScanProblemV25("$path: Sınıf verisi yanlış bölümde.")
            val c = CursorV25(bytes, classData)
            val fields = c.uleb(); val instanceFields = c.uleb(); var directMethods = c.uleb(); var virtualMethods = c.uleb()
            if (fields.toLong() + instanceFields > 65_535 * 2L || directMethods.toLong() + virtualMethods > methodCount) {
                throw ScanProblemV25("$path: Sınıf üye sayısı geçersiz.")
            }
            repeat(2) {
                var previous = 0L
                repeat(if (it == 0) fields else instanceFields) {
                    previous += c.uleb()
                    c.uleb()
                    // Offset 80 holds the field id count.
                    if (previous >= bytes.offset(80)) throw ScanProblemV25("$path: Alan kimliği geçersiz.")
                }
            }
            // Counts methods of this class across both the direct and the virtual section.
            var visited = 0
            repeat(2) { section ->
                var index = 0L
                repeat(if (section == 0) directMethods else virtualMethods) {
                    index += c.uleb()
                    val access = c.uleb(); val codeOff = c.uleb()
                    // seenMethods spans the whole file, so one method index defined by two classes
                    // is rejected.
                    if (index >= methodCount || !seenMethods.add(index.toInt())) {
                        throw ScanProblemV25("$path: Metot kimliği tekrarlanmış veya geçersiz.")
                    }
                    val ref = method(index.toInt())
                    if (ref.owner != owner) throw ScanProblemV25("$path: Metot sınıfı uyuşmuyor.")
                    if (codeOff != 0) {
                        // A code item must lie in the data section, be 4-byte aligned and belong
                        // to only one method.
                        if (codeOff < dataOff || codeOff % 4 != 0 || !seenCode.add(codeOff)) {
                            throw ScanProblemV25("$path: Metot kod konumu geçersiz.")
                        }
                        // 0x500 is ACC_NATIVE (0x100) plus ACC_ABSTRACT (0x400).
                        if (access and 0x500 != 0) {
                            throw ScanProblemV25("$path: Soyut veya native metotta DEX kodu var.")
                        }
                        budget.method()
                        val defended = budget.newFacts(key(ref), ref.owner)
                        if (facts.containsKey(defended.key)) throw ScanProblemV25("$path: Yinelenen metot tanımı.")
                        facts[defended.key] = defended
                        // Copies visited into a val so the lambda keeps this method's position.
                        // Example: 10 classes, class 2, 4 methods, completed 1, local 0.5 gives
                        // 0.15 + 2.375 × 0.085 ≈ 0.352.
                        val completed = visited
                        val progress: ((Double) -> Unit)? = budget.progressV26?.let { span ->
                            { local: Double ->
                                span.fraction(0.15 + (classIndex + (completed + local) / maxOf(1, directMethods + virtualMethods)) * 0.85 / maxOf(1, classCount))
                            }
                        }
                        try {
                            code(codeOff, defended, progress)
                        } finally {
                            // Runs whether code() returns or throws.
                            budget.finishCalls(defended)
                        }
                    }
                    // Methods without code still count, so progress also moves past them.
                    visited++
                    budget.progressV26?.fraction(0.15 + (classIndex + visited.toDouble() / maxOf(1, directMethods + virtualMethods)) * 0.85 / maxOf(1, classCount))
                }
            }
        }
    }

    private fun table(p: Int, width: Int, cap: Int): Int {
        val count = bytes.offset(p)
        val offset = bytes.offset(p + 4)
        // A count of zero requires offset zero. A non-zero count requires a 4-byte aligned offset
        // past the header.
        if (count > cap || count == 0 && offset != 0 || count > 0 && (offset < 112 || offset % 4 != 0)) {
            throw ScanProblemV25("$path: DEX tablo başlığı geçersiz.")
        }
        bytes.table(offset, count, width)
        return count
    }

    private fun text(id: Int): String {
        if (id !in 0 until stringCount) {
            throw ScanProblemV25("$path: DEX metin kimliği geçersiz.")
        }
        strings[id]?.let { return it }
        val p = bytes.offset(stringOff + id * 4)
        // Offset 108 is the start of the data section.
        if (p < bytes.offset(108)) {
            throw ScanProblemV25("$path: DEX metni yanlış bölümde.")
        }
        val c = CursorV25(bytes, p)
        val count = c.uleb()
        // The ULEB gives UTF-16 units, not bytes. Each unit takes at least one byte, plus one for
        // the terminating NUL.
        if (count + 1L > c.end - c.pos) {
            throw ScanProblemV25("$path: DEX metin uzunluğu dosya boyutuyla uyuşmuyor.")
        }
        // Two bytes per UTF-16 char. The same formula is used when entries are evicted.
        val weight = count * 2L
        if (weight > textAllocationLimit) {
            throw ScanProblemV25("$path: DEX metninin tamamını çözmek için ayrılan bellek sınırına ulaşıldı.")
        }
        budget.check()
        // Decodes MUTF-8: one, two or three bytes per UTF-16 unit.
        val value = StringBuilder(count)
        for (i in 0 until count) {
            // Checks the budget every 4096 chars.
            if ((i and 0xfff) == 0) {
                budget.check()
            }
            val first = bytes.u8(c.take(1))
            // A raw 0 byte is not a valid character here; it fails the three-byte check below.
            if (first in 1..127) {
                value.append(first.toChar())
            } else if ((first and 0xe0) == 192) {
                val second = bytes.u8(c.take(1))
                if ((second and 0xc0) != 128) {
                    throw ScanProblemV25("$path: DEX MUTF-8 metni geçersiz.")
                }
                val unit = ((first and 0x1f) shl 6) or (second and 0x3f)
                // Overlong forms are rejected, but 0xC0 0x80 is accepted because MUTF-8 encodes
                // NUL that way.
                if (unit in 1..127) {
                    throw ScanProblemV25("$path: DEX MUTF-8 kodlaması geçersiz.")
                }
                value.append(unit.toChar())
            } else {
                // Four-byte forms are rejected; supplementary characters arrive as two three-byte
                // surrogates.
                if ((first and 0xf0) != 224) {
                    throw ScanProblemV25("$path: DEX MUTF-8 metni geçersiz.")
                }
                val second = bytes.u8(c.take(1))
                val third = bytes.u8(c.take(1))
                val unit = ((first and 0xf) shl 12) or ((second and 0x3f) shl 6) or (third and 0x3f)
                if ((second and 0xc0) != 128 || (third and 0xc0) != 128 || unit < 2048) {
                    throw ScanProblemV25("$path: DEX MUTF-8 kodlaması geçersiz.")
                }
                value.append(unit.toChar())
            }
        }
        if (bytes.u8(c.take(1)) != 0) {
            throw ScanProblemV25("$path: DEX metni sonlandırılmamış.")
        }
        budget.check()
        val decoded = value.toString()
        val cacheWeight = weight + 64L
        // A string heavier than the whole cache limit is returned but never cached.
        if (cacheWeight <= textCacheLimit) {
            // Evicts the oldest cached strings until the new one fits.
            val oldest = strings.entries.iterator()
            while (stringMemory + cacheWeight > textCacheLimit && oldest.hasNext()) {
                stringMemory -= oldest.next().value.length * 2L + 64L
                oldest.remove()
            }
            strings[id] = decoded
            stringMemory += cacheWeight
        }
        return decoded
    }

    private fun type(id: Int): String {
        if (id !in 0 until typeCount) {
            throw ScanProblemV25("$path: DEX tür kimliği geçersiz.")
        }
        val value = text(bytes.offset(typeOff + id * 4))
        // Descriptors must be non-empty and at most 4096 chars.
        if (value.isEmpty() || value.length > 4096) {
            throw ScanProblemV25("$path: DEX tür metni sınırını aştı veya boş.")
        }
        return value
    }

    private fun key(r: Ref): String = r.key

    private fun method(id: Int): Ref {
        if (id !in 0 until methodCount) {
            throw ScanProblemV25("$path: DEX çağrı hedefi geçersiz.")
        }
        methods[id]?.let { return it }
        // method_id_item layout: class u16 at 0, proto u16 at 2, name u32 at 4.
        val p = methodOff + id * 8
        val proto = bytes.u16(p + 2)
        if (proto >= protoCount) {
            throw ScanProblemV25("$path: DEX prototip kimliği geçersiz.")
        }
        // proto_id_item layout: return type at 4, parameter list offset at 8 (0 means no
        // parameters).
        val pp = protoOff + proto * 12
        val paramsOffset = bytes.offset(pp + 8)
        val params = if (paramsOffset == 0) {
            ""
        } else {
            val count = bytes.offset(paramsOffset)
            if (count > 255) {
                throw ScanProblemV25("$path: DEX parametre sayısı geçersiz.")
            }
            bytes.table(paramsOffset + 4, count, 2)
            buildString {
                for (i in 0 until count) {
                    append(type(bytes.u16(paramsOffset + 4 + i * 2)))
                }
            }
        }
        val ref = Ref(type(bytes.u16(p)), text(bytes.offset(p + 4)), params, type(bytes.offset(pp + 4)), scopeKey,
            definedMethodsV29.get(id))
        methods[id] = ref
        return ref
    }
}
