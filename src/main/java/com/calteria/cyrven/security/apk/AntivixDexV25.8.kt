package com.calteria.cyrven.security.apk

import java.util.Locale

internal class AntivixDexV25(bytes: ByteArray, private val path: String, private val budget: ScanBudgetV25) {
    private var callSiteCount = 0
    private var callSiteOff = 0
    private var handleCount = 0
    private var handleOff = 0
    private val b = BytesV25(bytes, path, budget)
    private val parents = HashMap<String, String>()

    private val unknown = Value()

    /**
     * Joined literals are capped at 4096 characters; a blank result becomes null.
     */
    private fun mergeV27(values: List<Value>): Value = Value(
        literal = values.mapNotNull { it.literal }.joinToString(" ").take(4096).ifBlank { null },
        tags = values.fold(0) { current, value -> current or value.tags },
        origins = values.flatMap { it.origins }.toSet(),
        flow = values.flatMap { it.flow }.toSet(),
        // Only a single non-empty token set is carried over; several distinct ones cancel out.
        literalTokensV30 = values.map { it.literalTokensV30 }.filter { it.isNotEmpty() }.singleOrNull() ?: emptySet(),
        possibleNetworkV30 = values.any { it.possibleNetworkV30 },
        file = values.map { it.file }.filter { it.isNotEmpty() }.distinct().singleOrNull() ?: "",
    )

    private fun args(range: Boolean, pc: Int, u: Int, unit: (Int) -> Int): List<Int> {
        if (range) {
            // Range form: count is the high byte of u and registers are consecutive from the
            // second unit; u = 0x0374 with start 10 gives 10, 11, 12.
            val count = u ushr 8
            val start = unit(pc + 2)
            return List(count) { it + start }
        }
        val count = u ushr 12
        if (count > 5) throw ScanProblemV25("$path: DEX çağrı register sayısı geçersiz.")
        val packed = unit(pc + 2)
        // 35c format: four nibbles from the second unit, the fifth register from the first unit.
        return listOf(packed and 0xf, packed ushr 4 and 0xf, packed ushr 8 and 0xf, packed ushr 12, u ushr 8 and 0xf).take(count)
    }

    private fun classify(r: Ref, values: List<Value>) = AntivixCallsV25.classify(r.owner, r.name, values.mapNotNull(Value::literal))

    private fun frameworkRef(r: Ref): Ref {
        if (r.definedV29) return r
        var owner = r.owner
        val seen = HashSet<String>()
        // Bounded by both the seen set and 32 steps, so a cycle or a very deep chain in parents
        // stops instead of looping forever.
        while (seen.add(owner) && seen.size < 32) {
            if (owner.startsWith("Landroid/") || owner.startsWith("Ljava/") || owner.startsWith("Ljavax/") || owner.startsWith("Ldalvik/")) {
                return r.copy(owner)
            }
            owner = parents[owner] ?: break
        }
        return r
    }

    private fun handle(index: Int): Ref? {
        if (index !in 0 until handleCount) throw ScanProblemV25("$path: Method-handle konumu geçersiz.")
        // Each method-handle entry is 8 bytes: kind in the first u16, the method index in the u16
        // at offset 4.
        val p = handleOff + index * 8
        val kind = b.u16(p)
        if (kind !in 0 until 9) throw ScanProblemV25("$path: Method-handle türü geçersiz.")
        // Kinds below 4 are field accessors and carry no method.
        return if (kind >= 4) method(b.u16(p + 4)) else null
    }

    private fun callSite(index: Int): Pair<String, List<Ref>> {
        if (index !in 0 until callSiteCount) throw ScanProblemV25("$path: Call-site konumu geçersiz.")
        // Call-site ids are 4-byte entries, each giving the offset of its encoded array.
        val c = CursorV25(b, b.offset(callSiteOff + index * 4))
        val n = c.uleb()
        // Fewer than 3 items cannot hold the bootstrap handle, method name and method type.
        if (n !in 3..512) throw ScanProblemV25("$path: Call-site argüman sayısı geçersiz.")
        val targets = ArrayList<Ref>()
        var bootstrap: Ref? = null

        // Reads one encoded value of the call-site array; the first method handle is the bootstrap method.
        fun value(depth: Int, first: Boolean = false) {
            if (depth > 8) throw ScanProblemV25("$path: Call-site veri derinliği sınırını aştı.")
            val header = b.u8(c.take(1))
            val type = header and 0x1f
            val arg = header ushr 5
            if (type !in setOf(0, 2, 3, 4, 6, 16, 17, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)
                || type in setOf(0, 28, 29, 30) && arg != 0 || type == 31 && arg > 1
                || type in setOf(2, 3) && arg > 1
                || type in setOf(4, 16) && arg > 3
            ) {
                throw ScanProblemV25("$path: Call-site veri türü veya uzunluğu geçersiz.")
            }
            when (type) {
                // Null and boolean keep their value in the header and have no payload bytes.
                30, 31 -> return
            }
            if (type == 28) {
                val count = c.uleb()
                if (count > 512) throw ScanProblemV25("Call-site dizi sınırını aştı.")
                // Nested arrays recurse with depth + 1, so the depth check above caps nesting at 8
                // levels.
                repeat(count) { value(depth + 1) }
                return
            }
            if (type == 29) throw ScanProblemV25("Call-site annotation değeri desteklenmiyor.")
            var v = 0L
            // Reads arg + 1 bytes little-endian; with arg = 1 and bytes 0x34, 0x12, v becomes
            // 0x1234.
            for (i in 0 until arg + 1) {
                v = v or (b.u8(c.take(1)).toLong() shl i * 8)
            }
            // Index types must fit in four bytes and in Int, since v is narrowed with toInt()
            // below.
            if (type in setOf(21, 22, 23, 24, 25, 26, 27) && (arg > 3 || v > 2147483647L)) {
                throw ScanProblemV25("Call-site kimliği geçersiz.")
            }
            if (type == 22) {
                val target = handle(v.toInt())
                if (first) {
                    bootstrap = target
                } else if (target != null) {
                    targets.add(target)
                }
            }
            if (type == 26) {
                targets.add(method(v.toInt()))
            }
        }

        for (i in 0 until n) value(0, i == 0)
        val boot = bootstrap
        val kind = when {
            // A LAMBDA needs at least one implementation target; otherwise the site falls to
            // UNKNOWN.
            boot?.owner == "Ljava/lang/invoke/LambdaMetafactory;" && boot.name in setOf("metafactory", "altMetafactory") && targets.isNotEmpty() -> "LAMBDA"
            boot?.owner == "Ljava/lang/invoke/StringConcatFactory;" && boot.name in setOf("makeConcat", "makeConcatWithConstants") -> "CONCAT"
            else -> "UNKNOWN"
        }
        // Duplicate targets are dropped by key, keeping the first occurrence.
        return kind to targets.distinctBy { it.key }
    }

    private fun result(r: Ref, values: List<Value>, tags: Int): Value {
        val o=r.owner; val n=r.name
        if (o=="Landroid/telephony/SmsMessage;" && n in setOf("getMessageBody","getDisplayMessageBody")) return Value(tags=1)
        if (o=="Landroid/view/accessibility/AccessibilityNodeInfo;" && n in setOf("getText","getContentDescription")) return Value(tags=2)
        if (o=="Landroid/content/ContentResolver;" && n == "query" && values.any { it.literal?.startsWith("content://com.android.contacts") == true }) return Value(tags=4)
        // A cursor read keeps only the contacts tag from its inputs and drops all other tags.
        if (o=="Landroid/database/Cursor;" && n in setOf("getString","getBlob")) return Value(tags=tags and 4)
        if (o.startsWith("Ljava/net/") && n=="getOutputStream") return Value(tags=8)
        if (o=="Ljava/io/BufferedOutputStream;" && n == "<init>") return unknown
        // The parsed Uri takes over the first argument's value, so a literal URI string keeps
        // flowing.
        if (o=="Landroid/net/Uri;" && n == "parse") return values.firstOrNull() ?: unknown
        if (o in stringOwnersV41 && n in stringMethodsV41 || o=="Landroid/util/Base64;" && n in setOf("encode","encodeToString","decode") || o=="Ljavax/crypto/Cipher;" && n in setOf("doFinal","update")) {
            return Value(values.mapNotNull { it.literal }.joinToString(" ").take(4096).ifBlank { null }, tags)
        }
        return unknown
    }

    private fun words(s: String, f: MethodFactsV25) {
        // Once ransom words are found the flag is never cleared, so further strings are skipped.
        if (f.ransomWords) return
        budget.check()
        val lower = s.lowercase(Locale.ROOT)
        if (listOf(
                "your files are encrypted",
                "files have been encrypted",
                "decrypt your files",
                "ransom",
                "dosyalarınız şifrelendi"
            ).any { it in lower }
        ) {
            f.ransomWords = true
        }
        budget.check()
    }

    companion object {
        private val stringOwnersV41 = setOf(
            "Ljava/lang/String;",
            "Ljava/lang/StringBuilder;",
            "Ljava/lang/StringBuffer;"
        )
        private val stringMethodsV41 = setOf(
            "append", "toString", "concat", "format", "substring",
            "length", "reverse", "charAt", "replace", "replaceAll"
        )
    }
}
