/*
 * Checks that a byte array is a well-formed JVM class file and records, for each method that has a
 * Code attribute, which methods it calls and which capabilities those calls map to. A Reader walks
 * the file in order: constant pool, class header, fields, methods, then class attributes. While
 * each method body is decoded, direct invoke instructions are recorded at once. Invokedynamic
 * sites are queued in pending, because the BootstrapMethods table that resolves them comes after
 * the methods in the file. They are resolved only after the whole file has been read. Anything
 * that cannot be resolved fully is noted in the shared partial set, and call keys are stored in
 * the shared facts map.
 */
package com.calteria.cyrven.security.apk

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.security.MessageDigest

/* Validates a JVM class file and records the calls made by its methods. */
class AntivixJvmClassV25(
    data: BytesV25,
    private val path: String,
    private val budget: ScanBudgetV25,
    private val facts: MutableMap<String, MethodFactsV25>,
    private val partial: MutableSet<String>,
    scope: String,
) {
    /**
     * Top-level reader over the whole file; Code and attribute bodies use child readers bounded to
     * their declared lengths.
     */
    private val reader = Reader(data)
    /**
     * Filled by scan(); index 0 and the second slot of each long or double stay null, so cp()
     * rejects them.
     */
    private lateinit var pool: Array<Cp?>
    /**
     * Caches resolved member references by pool index, parallel to pool, so repeated call sites
     * reuse one Ref.
     */
    private lateinit var references: Array<Ref?>
    /**
     * Each entry pairs a method's facts with the pool index of one invokedynamic site, queued
     * until the bootstrap table is known.
     */
    private val pending = ArrayList<Pair<MethodFactsV25, Int>>()
    private var bootstrap = emptyList<Bootstrap>()
    /**
     * Key prefix taken from the first 32 characters of hexV25 applied to the SHA-256 digest of
     * scope, so classes scanned under different scopes yield distinct call keys.
     */
    private val prefix = "JVM:${MessageDigest.getInstance("SHA-256").digest(scope.toByteArray()).hexV25().take(32)}:"

    /**
     * Convenience form that wraps a raw ByteArray in BytesV25 and delegates to the primary
     * constructor.
     */
    constructor(
        data: ByteArray,
        path: String,
        budget: ScanBudgetV25,
        facts: MutableMap<String, MethodFactsV25>,
        partial: MutableSet<String>,
        scope: String,
    ) : this(BytesV25(data), path, budget, facts, partial, scope)

    /* Constant pool entry: a and b hold pool indexes (a method handle keeps its kind in a), text holds UTF-8 entries. */
    private data class Cp(val tag: Int, val a: Int = 0, val b: Int = 0, val text: String = "")

    /**
     * One member reference in descriptor form, for example key
     * "JVM:<prefix>:Ljava/lang/String;->length()I"; the prefix keeps keys from different scopes
     * apart.
     */
    private data class Ref(val owner: String, val name: String, val descriptor: String, val scope: String) {
        val key = "$scope$owner->$name$descriptor"
    }

    /**
     * One BootstrapMethods row: the pool index of its method handle and the pool indexes of its
     * static arguments.
     */
    private data class Bootstrap(val handle: Int, val args: List<Int>)

    /**
     * Fetches a pool entry and, when tags are given, requires its tag to be one of them; an empty
     * tags list accepts any tag.
     */
    private fun cp(index: Int, vararg tags: Int): Cp {
        val value = pool.getOrNull(index) ?: throw ScanProblemV25("JVM sabit havuzu konumu geçersiz.")
        if (tags.isNotEmpty() && value.tag !in tags) throw ScanProblemV25("JVM sabit havuzu türü uyuşmuyor.")
        return value
    }

    /**
     * Tag 1 is CONSTANT_Utf8.
     */
    private fun text(index: Int): String = cp(index, 1).text

    /**
     * Resolves a CONSTANT_Class entry to descriptor form: "java/lang/String" becomes
     * "Ljava/lang/String;", while array names such as "[I" are kept as they are.
     */
    private fun owner(index: Int): String =
        text(cp(index, 7).a).also {
            if (it.isEmpty() || it.length > 4096 || it.contains('\u0000')) {
                throw ScanProblemV25("JVM sınıf adı geçersiz.")
            }
        }.let { if (it.startsWith('[')) it else "L$it;" }

    /**
     * The tag check runs before the cache lookup, so a cached index used with the wrong tag still
     * throws.
     */
    private fun ref(index: Int, vararg tags: Int): Ref {
        val raw = cp(index, *tags)
        references[index]?.let { return it }
        val nameType = cp(raw.b, 12)
        return Ref(owner(raw.a), text(nameType.a), text(nameType.b), prefix).also {
            references[index] = it
        }
    }

    private fun key(ref: Ref): String = ref.key

    /**
     * Parses a field descriptor or, when method is true, a method descriptor, and throws unless
     * the whole string is consumed exactly; for example "(I[Ljava/lang/String;)V" reads I, then
     * the array of String, then ')', then V.
     */
    private fun descriptor(value: String, method: Boolean) {
        var p = 0
        // Reads one type starting at p, advances p past it and returns the new position; void is
        // accepted only as a method return type and never as an array element.
        fun type(allowVoid: Boolean = false): Int {
            var arrays = 0
            while (value.getOrNull(p) == '[') {
                if (++arrays > 255) throw ScanProblemV25("JVM dizi türü sınırını aştı.")
                p++
            }
            when (value.getOrNull(p++)) {
                'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z' -> Unit
                'V' -> if (!allowVoid || arrays != 0) throw ScanProblemV25("JVM void türü yanlış yerde.")
                'L' -> {
                    // An object type needs at least one character before ';', so "L;" is rejected.
                    val end = value.indexOf(';', p)
                    if (end <= p || end - p > 4096) throw ScanProblemV25("JVM nesne türü geçersiz.")
                    p = end + 1
                }
                else -> throw ScanProblemV25("JVM tür açıklaması geçersiz.")
            }
            return p
        }
        if (method) {
            if (value.getOrNull(p++) != '(') throw ScanProblemV25("JVM metot açıklaması geçersiz.")
            var count = 0
            // A method descriptor with no ')' ends in a null character, which type() rejects in
            // its else branch.
            while (value.getOrNull(p) != ')') {
                if (++count > 255) throw ScanProblemV25("JVM parametre sınırını aştı.")
                p = type()
            }
            p++
            p = type(true)
        } else {
            p = type()
        }
        if (p != value.length) throw ScanProblemV25("JVM tür açıklaması tamamlanmamış.")
    }

    /**
     * Must run once, because pool, references and pending are filled here; the invokedynamic
     * resolution at the end depends on every earlier step.
     */
    fun scan() {
        if (reader.int() != 0xCAFEBABEL) throw ScanProblemV25("JVM class başlığı geçersiz.")
        // The minor version is read and ignored; only the major version is range-checked.
        reader.short()
        if (reader.short() !in 45..65) throw ScanProblemV25("JVM class sürümü bu okuyucuda desteklenmiyor.")
        val count = reader.short()
        if (count < 1) throw ScanProblemV25("JVM sabit havuzu boş.")
        // Pool slots run from 1 to count-1, and slot 0 stays null.
        pool = arrayOfNulls(count)
        references = arrayOfNulls(count)
        var textBytes = 0L
        var index = 1
        while (index < count) {
            budget.check()
            // Reports progress by byte position, for example 500 of 1000 bytes gives 0.5; maxOf
            // guards against a zero end.
            budget.progressV26?.fraction(reader.pos.toDouble() / maxOf(1, reader.end))
            val tag = reader.byte()
            pool[index] = when (tag) {
                1 -> {
                    val length = reader.short()
                    val source = reader.take(length)
                    // DataInputStream.readUTF expects a two-byte big-endian length before the
                    // modified UTF-8 bytes, so that prefix is rebuilt: a length of 300 becomes
                    // bytes 1 and 44.
                    val encoded = ByteArray(length + 2)
                    encoded[0] = (length ushr 8).toByte()
                    encoded[1] = length.toByte()
                    reader.data.copyInto(encoded, 2, source, source + length)
                    val decoded = try {
                        DataInputStream(ByteArrayInputStream(encoded)).use { it.readUTF() }
                    } catch (e: Exception) {
                        throw ScanProblemV25("JVM MUTF-8 metni okunamadı.")
                    }
                    // Decoded text is charged at two bytes per UTF-16 char against the limit,
                    // which defaults to 24 MiB when maxNameBytesV45 is null.
                    textBytes += decoded.length * 2L
                    if (textBytes > (budget.limits.maxNameBytesV45 ?: (24L * 1024 * 1024))) {
                        throw ScanProblemV25("JVM metin belleği sınırına ulaştı.")
                    }
                    Cp(tag, text = decoded)
                }
                3, 4 -> { reader.take(4); Cp(tag) }
                5, 6 -> { reader.take(8); Cp(tag) }
                // Class, String, MethodType, Module and Package entries hold a single pool index
                // in a.
                7, 8, 16, 19, 20 -> Cp(tag, reader.short())
                9, 10, 11, 12, 17, 18 -> Cp(tag, reader.short(), reader.short())
                // Method handles store the one-byte reference kind in a and the referenced member
                // index in b.
                15 -> Cp(tag, reader.byte(), reader.short())
                else -> throw ScanProblemV25("JVM sabit havuzu türü desteklenmiyor.")
            }
            // Long and double entries occupy two pool slots.
            if (tag == 5 || tag == 6) {
                if (++index >= count) throw ScanProblemV25("JVM geniş sabit kaydı kesilmiş.")
            }
            index++
        }
        // Cross-references are checked only after the whole pool has been read, because entries
        // may point forward to later slots.
        pool.filterNotNull().forEach {
            when (it.tag) {
                7, 8, 16, 19, 20 -> text(it.a)
                9, 10, 11 -> { owner(it.a); cp(it.b, 12) }
                12 -> { text(it.a); text(it.b) }
                // Kinds 1 to 4 access fields, 5 and 8 need a Methodref, 6 and 7 accept a Methodref
                // or InterfaceMethodref, and 9 needs an InterfaceMethodref.
                15 -> when (it.a) {
                    in 1..4 -> cp(it.b, 9)
                    5, 8 -> cp(it.b, 10)
                    6, 7 -> cp(it.b, 10, 11)
                    9 -> cp(it.b, 11)
                    else -> throw ScanProblemV25("JVM method-handle türü geçersiz.")
                }
                // For dynamic entries a is a bootstrap index, which is checked after the
                // BootstrapMethods attribute has been read.
                17, 18 -> cp(it.b, 12)
            }
        }
        // Skips the class access flags; the next index names this class, and its descriptor
        // becomes the owner of every method.
        reader.short()
        val self = owner(reader.short())
        // A superclass index of 0 is allowed and is not resolved.
        reader.short().takeIf { it != 0 }?.let { owner(it) }
        repeat(reader.short()) { owner(reader.short()) }
        repeat(reader.short()) {
            budget.check()
            // Field access flags are skipped; the name must be Utf8 and the descriptor must parse
            // as a field type, and field attributes are ignored.
            reader.short(); text(reader.short()); descriptor(text(reader.short()), false)
            attributes(reader) { _, _ -> }
        }
        val methods = HashSet<String>()
        repeat(reader.short()) {
            budget.check()
            val flags = reader.short()
            val ref = Ref(self, text(reader.short()), text(reader.short()), prefix)
            descriptor(ref.descriptor, true)
            // The same name and descriptor declared twice in one class is rejected.
            if (!methods.add(key(ref))) throw ScanProblemV25("JVM metot tanımı tekrarlanmış.")
            var hasCode = false
            attributes(reader) { name, content ->
                if (name != "Code") return@attributes
                // 0x500 = ACC_NATIVE | ACC_ABSTRACT: such methods carry no Code attribute.
                if (hasCode || flags and 0x500 != 0) {
                    throw ScanProblemV25("JVM Code niteliği yanlış yerde veya tekrarlanmış.")
                }
                hasCode = true
                budget.method()
                // The facts map is shared with the caller, so a key already present, for example
                // from an earlier class with the same name and scope, is rejected.
                val metotOzeti = budget.newFacts(key(ref), self)
                if (metotOzeti.key in facts) throw ScanProblemV25("JVM metot tanımı yinelenmiş.")
                facts[metotOzeti.key] = metotOzeti
                val before = pending.size
                code(content, metotOzeti)
                content.done()
                // With no invokedynamic in this body the call list is already complete and is
                // finished now; otherwise finishing waits until the end of scan().
                if (pending.size == before) budget.finishCalls(metotOzeti)
            }
            // Any method that is neither native nor abstract must have exactly one Code attribute.
            if (!hasCode && flags and 0x500 == 0) throw ScanProblemV25("JVM metot kodu eksik.")
        }
        var seenBootstrap = false
        attributes(reader) { name, content ->
            if (name != "BootstrapMethods") return@attributes
            if (seenBootstrap) throw ScanProblemV25("JVM bootstrap tablosu tekrarlanmış.")
            seenBootstrap = true
            // Arguments must be loadable constants: numbers, Class, String, MethodHandle,
            // MethodType or dynamic entries.
            bootstrap = List(content.short()) {
                budget.check()
                val handle = content.short()
                cp(handle, 15)
                val args = List(content.short()) {
                    content.short().also { argument -> cp(argument, 3, 4, 5, 6, 7, 8, 15, 16, 17) }
                }
                Bootstrap(handle, args)
            }
            content.done()
        }
        reader.done()
        // Every Dynamic and InvokeDynamic entry must name an existing bootstrap row, and this also
        // guards the bootstrap lookup below.
        pool.filterNotNull().filter { it.tag == 17 || it.tag == 18 }.forEach {
            if (it.a !in bootstrap.indices) throw ScanProblemV25("JVM bootstrap bağlantısı geçersiz.")
        }
        pending.forEach { (metotOzeti, invocation) ->
            budget.check()
            // The InvokeDynamic entry's a field selects the bootstrap row.
            val call = bootstrap[cp(invocation, 18).a]
            val handle = cp(call.handle, 15)
            val target = ref(handle.b, 10, 11)
            when {
                target.owner == "Ljava/lang/invoke/LambdaMetafactory;" &&
                    target.name in setOf("metafactory", "altMetafactory") -> {
                    // Lambda bootstrap arguments that are method handles of kind 5 or higher point
                    // at methods, and those are recorded as calls.
                    val targets = call.args.map { cp(it) }.filter { it.tag == 15 && it.a >= 5 }
                    if (targets.isEmpty()) partial.add("$path: JVM lambda hedefi tam çözümlenemedi.")
                    else targets.forEach { record(metotOzeti, ref(it.b, 10, 11), false) }
                }
                // String concatenation bootstraps make no method call of their own, so they are
                // skipped without a partial note.
                target.owner == "Ljava/lang/invoke/StringConcatFactory;" &&
                    target.name in setOf("makeConcat", "makeConcatWithConstants") -> Unit
                else -> partial.add("$path: JVM dinamik çağrısının hedefi tam çözümlenemedi.")
            }
        }
        // Each method that owned at least one queued site is finished once, even when it had
        // several invokedynamic sites.
        pending.map { it.first }.distinctBy { it.key }.forEach(budget::finishCalls)
    }

    /**
     * For each attribute, the parent reader skips the full declared length whatever the visitor
     * reads; visitors that parse a body call done() themselves to require exact consumption.
     */
    private fun attributes(input: Reader, visit: (String, Reader) -> Unit) {
        repeat(input.short()) {
            budget.check()
            val name = text(input.short()); val child = input.child(input.length()); visit(name, child)
        }
    }

    /**
     * Adds one resolved call to a method's facts; the evidence list stops at 12 entries, with the
     * path cut to 240 chars and the key to 320.
     */
    private fun record(metotOzeti: MethodFactsV25, ref: Ref, invoke: Boolean = true) {
        descriptor(ref.descriptor, true)
        if (invoke) budget.invoke()
        metotOzeti.calls.add(key(ref))
        val caps = AntivixCallsV25.classify(ref.owner, ref.name, emptyList())
        metotOzeti.caps.addAll(caps)
        if (caps.isNotEmpty() && metotOzeti.evidence.size < 12) metotOzeti.evidence.add(
            "${path.take(240)}: ${metotOzeti.key.take(320)} → ${ref.owner}->${ref.name}${ref.descriptor}"
        )
        // MethodHandle.invoke calls a target chosen at run time, so it cannot be tied to one
        // method here.
        if (ref.owner == "Ljava/lang/invoke/MethodHandle;" && ref.name in setOf("invoke", "invokeExact")) {
            partial += "$path: JVM MethodHandle hedefi tam çözümlenemedi."
        }
    }

    /**
     * Decodes one Code attribute: max_stack is skipped, max_locals bounds local indexes, and
     * code_length must be 1 to 65535.
     */
    private fun code(reader: Reader, metotOzeti: MethodFactsV25) {
        reader.short()
        val locals = reader.short()
        val size = reader.length()
        if (size !in 1..65535) throw ScanProblemV25("JVM metot boyutu sınırların dışında.")
        val code = reader.child(size)
        val base = code.pos
        // Bytes are read relative to the start of the code array and bounded by size, so an
        // operand beyond the end throws instead of reading the following tables.
        fun b(p: Int) = if (p in 0 until size) code.data.u8(base + p)
            else throw ScanProblemV25("JVM talimat konumu geçersiz.")
        fun s(p: Int) = (b(p) shl 8) or b(p + 1)
        // i() yields a signed 32-bit value because the Int shift wraps, which is needed for
        // negative switch offsets.
        fun i(p: Int) = (s(p) shl 16) or s(p + 2)
        fun local(index: Int, wide: Boolean = false) {
            // Two-slot long and double locals also need index+1 in range; for example, with
            // locals=3, lload_2 touches slot 3 and is rejected.
            if (index < 0 || index + (if (wide) 1 else 0) >= locals) {
                throw ScanProblemV25("JVM yerel değişken konumu geçersiz.")
            }
        }
        // Instruction start offsets, used after the loop to check branch and exception-table
        // targets, since forward targets are not yet known when they are seen.
        val starts = HashSet<Int>()
        val targets = mutableListOf<Long>()
        var p = 0
        while (p < size) {
            budget.instruction()
            starts += p
            val op = b(p)
            var len = when (op) {
                in 0..15, in 26..53, in 59..131, in 133..152, in 172..177, 190, 191, 194, 195 -> 1
                16, 18, in 21..25, in 54..58, 169, 188 -> 2
                17, 19, 20, 132, in 153..168, in 178..184, 187, 189, 192, 193, 198, 199 -> 3
                197 -> 4
                185, 186, 200, 201 -> 5
                // Switches and wide are measured below.
                170, 171, 196 -> 0
                else -> throw ScanProblemV25("JVM opcode desteklenmiyor.")
            }
            when (op) {
                170, 171 -> {
                    // Operands start at the next multiple of four after the opcode, so for p=5 the
                    // result is 8 and bytes 6 and 7 must be zero padding.
                    val aligned = p + 4 and 3.inv()
                    for (q in p + 1 until aligned) if (b(q) != 0) throw ScanProblemV25("JVM switch hizalaması geçersiz.")
                    // The first operand word is the default offset, relative to the switch opcode.
                    targets += p.toLong() + i(aligned)
                    val count: Long
                    val start: Int
                    if (op == 170) {
                        val low = i(aligned + 4); val high = i(aligned + 8)
                        // For tableswitch, low=1 and high=3 give count 3 with jump offsets
                        // starting at aligned+12.
                        count = high.toLong() - low + 1
                        start = aligned + 12
                    } else {
                        count = i(aligned + 4).toLong(); start = aligned + 8
                    }
                    val stride = if (op == 170) 4 else 8
                    // A tableswitch needs at least one entry; a lookupswitch may have zero pairs.
                    if (count < 0 || op == 170 && count == 0L || start + stride * count > size) {
                        throw ScanProblemV25("JVM switch tablosu geçersiz.")
                    }
                    var last: Int? = null
                    for (n in 0 until count.toInt()) {
                        val entry = start + n * stride
                        // Lookupswitch pairs are key then offset, and keys must strictly increase.
                        if (op == 171) {
                            val key = i(entry)
                            if (last != null && key <= last) throw ScanProblemV25("JVM switch anahtarları sıralı değil.")
                            last = key
                        }
                        targets += p.toLong() + i(entry + if (op == 171) 4 else 0)
                    }
                    // The full length runs from the opcode to the end of the table, so p jumps
                    // past all entries.
                    len = start + count.toInt() * stride - p
                }
                196 -> {
                    val next = b(p + 1)
                    if (next !in 21..25 && next !in 54..58 && next != 132 && next != 169) {
                        throw ScanProblemV25("JVM wide talimatı geçersiz.")
                    }
                    // A wide iinc carries a two-byte index and a two-byte constant; the other wide
                    // forms carry only the index.
                    len = if (next == 132) 6 else 4
                    local(s(p + 2), next in setOf(22, 24, 55, 57))
                    if (next == 169) partial += "$path: Eski JVM alt yordam akışı bütünüyle çözümlenemedi."
                }
            }
            // The len <= 0 test catches a switch table that does not advance p, which would
            // otherwise stall the loop.
            if (p.toLong() + len > size || len <= 0) throw ScanProblemV25("JVM talimatı kesilmiş.")
            when (op) {
                in 21..25, in 54..58, 132, 169 -> local(b(p + 1), op in setOf(22, 24, 55, 57))
                in 26..45 -> local((op - 26) % 4, op in 30..33 || op in 38..41)
                in 59..78 -> local((op - 59) % 4, op in 63..66 || op in 71..74)
                // ldc uses a one-byte pool index, while ldc_w and ldc2_w use two bytes.
                18, 19, 20 -> {
                    val value = cp(if (op == 18) b(p + 1) else s(p + 1), 3, 4, 5, 6, 7, 8, 15, 16, 17)
                    if (value.tag == 8) {
                        // String constants are lowercased and matched against a fixed phrase list,
                        // and a match sets ransomWords on the method.
                        val lowered = text(value.a).lowercase()
                        if (listOf(
                                "your files are encrypted", "files have been encrypted", "decrypt your files",
                                "ransom", "dosyalarınız şifrelendi",
                            ).any { lowered.contains(it) }
                        ) metotOzeti.ransomWords = true
                    }
                    if (value.tag == 17) partial += "$path: JVM dinamik sabit değeri tam çözümlenemedi."
                }
                178, 179, 180, 181 -> descriptor(ref(s(p + 1), 9).descriptor, false)
                // invokevirtual needs a Methodref, invokeinterface needs an InterfaceMethodref,
                // and invokespecial and invokestatic accept either.
                182, 183, 184, 185 -> {
                    val raw = s(p + 1)
                    when (op) {
                        182 -> cp(raw, 10)
                        185 -> {
                            // invokeinterface carries a nonzero count byte followed by a zero
                            // byte.
                            if (b(p + 3) == 0 || b(p + 4) != 0) throw ScanProblemV25("JVM interface çağrısı geçersiz.")
                            cp(raw, 11)
                        }
                        else -> cp(raw, 10, 11)
                    }
                    record(metotOzeti, ref(raw, 10, 11))
                }
                186 -> {
                    // Only the pool index is kept here; resolution happens in scan() after the
                    // bootstrap table has been read.
                    val raw = s(p + 1); cp(raw, 18)
                    if (s(p + 3) != 0) throw ScanProblemV25("JVM dinamik çağrı kaydı geçersiz.")
                    budget.invoke(); pending += metotOzeti to raw
                }
                187, 189, 192, 193, 197 -> {
                    owner(s(p + 1))
                    // multianewarray requires at least one dimension.
                    if (op == 197 && b(p + 3) == 0) throw ScanProblemV25("JVM dizi boyutu geçersiz.")
                }
                188 -> if (b(p + 1) !in 4..11) throw ScanProblemV25("JVM dizi eleman türü geçersiz.")
            }
            // Standard branches use signed 16-bit offsets relative to the branch opcode.
            if (op in 153..168 || op == 198 || op == 199) targets += p.toLong() + s(p + 1).toShort()
            if (op == 200 || op == 201) targets += p.toLong() + i(p + 1)
            // jsr, ret and jsr_w are subroutine forms whose return flow is not followed, so they
            // are noted as partial.
            if (op == 168 || op == 169 || op == 201) partial += "$path: Eski JVM alt yordam akışı bütünüyle çözümlenemedi."
            p += len
        }
        // Every target must land on an instruction start within the code array; targets are Longs,
        // so adding a large offset cannot overflow.
        if (!targets.all { it >= 0 && it < size && it.toInt() in starts }) {
            throw ScanProblemV25("JVM dal hedefi geçersiz.")
        }
        repeat(reader.short()) {
            val start = reader.short(); val end = reader.short(); val handler = reader.short(); val type = reader.short()
            // The end of a range may equal the code length, which is exclusive; the start and
            // handler must be instruction starts.
            if (start !in starts || start >= end || end != size && end !in starts || handler !in starts) {
                throw ScanProblemV25("JVM hata yakalama aralığı geçersiz.")
            }
            // A catch type of 0 catches every exception and has no class to resolve.
            if (type != 0) owner(type)
        }
        attributes(reader) { _, _ -> }
    }

    /**
     * Reads big-endian unsigned values between pos and end over a shared BytesV25.
     */
    private class Reader(val data: BytesV25, var pos: Int = 0, val end: Int = data.size) {
        fun take(length: Int): Int {
            if (length < 0 || pos.toLong() + length > end) {
                throw ScanProblemV25("JVM class kaydı kesilmiş veya konumu geçersiz.")
            }
            // Returns the starting offset of the taken range and advances pos past it.
            return pos.also { pos += length }
        }
        fun byte() = data.u8(take(1))
        fun short() = (byte() shl 8) or byte()
        /**
         * Returns a Long so that the magic 0xCAFEBABE and other large unsigned values stay
         * positive.
         */
        fun int() = (short().toLong() shl 16) or short().toLong()
        fun length(): Int {
            val value = int()
            if (value > Int.MAX_VALUE) throw ScanProblemV25("JVM class uzunluğu inceleme sınırını aştı.")
            return value.toInt()
        }
        /**
         * take() runs before pos is read as the new end, so the child covers exactly the next
         * length bytes while this reader moves past them.
         */
        fun child(length: Int) = Reader(data, take(length), pos)
        fun done() {
            if (pos != end) throw ScanProblemV25("JVM class kaydı uzunlukla uyuşmuyor.")
        }
    }
}
