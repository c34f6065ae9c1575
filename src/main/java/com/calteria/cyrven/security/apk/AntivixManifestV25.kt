/*
 * Reads a compiled binary Android manifest chunk by chunk and fills a ManifestV25 with the package
 * name, target SDK, permissions, components, actions, launcher entries and a few security flags.
 * parse walks the chunks in file order. The string-table chunk is decoded by pool, and the
 * resource-id chunk is stored so that later element chunks can resolve names through str and check
 * attribute ids against androidIds. A stack of open element names, together with currentComponent
 * and the two filter flags, carries state from each start element to its matching end element.
 * Rejected input throws ScanProblemV25, or AntivixWorkLimitV45 when the string table outgrows the
 * name-byte limit.
 */
package com.calteria.cyrven.security.apk

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * Holds no mutable state; all parsing state lives in locals of parse.
 */
object AntivixManifestV25 {
    /**
     * An attribute named here must carry a resource id equal to this android.R.attr constant, so a
     * same-named string without that id is rejected.
     */
    private val androidIds = mapOf(
        "name" to android.R.attr.name, "permission" to android.R.attr.permission,
        "debuggable" to android.R.attr.debuggable, "exported" to android.R.attr.exported,
        "targetSdkVersion" to android.R.attr.targetSdkVersion,
        "usesCleartextTraffic" to android.R.attr.usesCleartextTraffic,
    )

    fun parse(data: ByteArray, budget: ScanBudgetV25): ManifestV25 = parse(BytesV25(data), budget)

    /**
     * Returns the manifest only if the chunks end exactly at the buffer end, every element was
     * closed, there was one manifest root and one application element, and the package is not
     * blank.
     */
    fun parse(b: BytesV25, budget: ScanBudgetV25): ManifestV25 {
        // The 8-byte file header must have type 3, header size 8 and a total size equal to the
        // buffer length; a 1,000-byte buffer must declare 1,000 at offset 4.
        if (b.size < 8 || b.u16(0) != 3 || b.u16(2) != 8 || b.offset(4) != b.size) {
            throw ScanProblemV25("AndroidManifest.xml ikili Android XML biçiminde okunamadı.")
        }
        // Element chunks refuse to run before a string table exists, and an empty resources list
        // makes every androidIds attribute fail its id check.
        var strings = emptyList<String>(); var resources = emptyList<Int>()
        // i starts after the file header; roots counts manifest elements at depth zero and
        // elements counts all start elements.
        val out = ManifestV25(); var i = 8; var roots = 0; var elements = 0
        val stack = ArrayList<String>(); var appSeen = false
        // currentComponent is the qualified name of the open component; the filter flags record
        // what the current intent-filter has seen.
        var currentComponent = ""; var filterMain = false; var filterLauncher = false

        while (i < b.size) {
            budget.check(); budget.progressV26?.update(i.toLong(), b.size.toLong())
            b.range(i, 8); val type = b.u16(i); val headerSize = b.u16(i + 2)
            val chunk = b.offset(i + 4)
            // chunk is also the step added to i, so a size below the header, or zero, would
            // misalign or stall the walk.
            if (headerSize < 8 || chunk < headerSize) throw ScanProblemV25("Manifest parça boyutu geçersiz.")
            b.range(i, chunk)
            when (type) {
                1 -> {
                    if (strings.isNotEmpty()) throw ScanProblemV25("Manifest metin tablosu tekrarlanmış.")
                    strings = pool(b, i, headerSize, chunk, budget)
                }
                // Namespace chunks are only size-checked; namespaces are matched later by their
                // URI string.
                256, 257 -> if (headerSize < 16 || chunk < 24) throw ScanProblemV25("Manifest namespace kaydı geçersiz.")
                258 -> {
                    if (headerSize < 16 || chunk < 36 || strings.isEmpty()) throw ScanProblemV25("Manifest etiket yapısı geçersiz.")
                    val name = str(strings, b.i32(i + 20))
                    // Because of short-circuiting, roots is only incremented for a depth-zero
                    // manifest, so a second root makes it 2 and fails.
                    if (stack.isEmpty() && (name != "manifest" || ++roots != 1)) throw ScanProblemV25("Manifest kökü geçersiz.")
                    elements++; if (elements > 20_000 || stack.size > 128) throw ScanProblemV25("Manifest yapı sınırına ulaştı.")
                    stack.add(name)
                    val start = b.u16(i + 24); val aSize = b.u16(i + 26); val count = b.u16(i + 28)
                    // Long arithmetic avoids overflow; with start 20, aSize 20 and count 3 the
                    // table needs 20 + 16 + 60 = 96 bytes within chunk.
                    if (start < 20 || aSize < 20 || count > 4096 || start + 16L + aSize.toLong() * count > chunk) {
                        throw ScanProblemV25("Manifest nitelik tablosu geçersiz.")
                    }
                    val attrs = LinkedHashMap<String, String>()
                    repeat(count) { n ->
                        val offset = i + 16 + start + n * aSize
                        val ns = b.i32(offset); val key = str(strings, b.i32(offset + 4))
                        // Only android-namespace attributes and the bare "package" attribute are kept
                        if (ns != -1 && str(strings, ns) != "http://schemas.android.com/apk/res/android") return@repeat
                        // package is kept only without a namespace, and other names only with one.
                        if (ns == -1 && key != "package" || key == "package" && ns != -1) return@repeat
                        val knownIdentity = androidIds[key]
                        // The name's string index doubles as its index into the resource-id list.
                        if (knownIdentity != null && resources.getOrNull(b.i32(offset + 4)) != knownIdentity) {
                            throw ScanProblemV25("Manifest Android nitelik kimliği doğrulanamadı.")
                        }
                        val raw = b.i32(offset + 8)
                        val valueType = b.u8(offset + 15); val data = b.i32(offset + 16)
                        // The value's size field must be 8.
                        if (b.u16(offset + 12) != 8) {
                            throw ScanProblemV25("Manifest nitelik değeri geçersiz.")
                        }
                        // These types are refused for androidIds keys and package; other keys fall
                        // through to the raw string or an empty value.
                        if (valueType == 1 || valueType == 2) {
                            if (knownIdentity != null || key == "package") {
                                throw ScanProblemV25("Manifest güvenlik niteliği kaynak tablosuna bağlı; bu değer çözümlenemedi.")
                            }
                        }
                        // Type 3 reads a string at data, type 18 maps 0 to "false" and any other
                        // data (e.g. -1) to "true", and types 16 and 17 give the decimal data.
                        val value = when {
                            valueType == 3 -> str(strings, data)
                            valueType == 18 -> if (data == 0) "false" else "true"
                            valueType in 16..17 -> data.toString()
                            raw != -1 -> str(strings, raw)
                            else -> ""
                        }
                        // A repeated attribute name within one element is rejected.
                        if (attrs.put(key, value) != null) throw ScanProblemV25("Manifest niteliği tekrarlanmış.")
                    }
                    when (name) {
                        "manifest" -> out.packageName = attrs["package"] ?: ""
                        "uses-sdk" -> out.targetSdk = attrs["targetSdkVersion"]?.toIntOrNull() ?: 0
                        "uses-permission", "uses-permission-sdk-23", "uses-permission-sdk-m" ->
                            attrs["name"]?.let { out.permissions.add(it) }
                        "application" -> {
                            if (appSeen) throw ScanProblemV25("Birden fazla application etiketi var.")
                            appSeen = true
                            // The application class, when named, is also recorded as a component.
                            val c = qualify(out, attrs["name"] ?: "")
                            if (c.isNotEmpty()) out.componentsV27 += c
                            out.debuggable = attrs["debuggable"] == "true"
                            out.cleartext = attrs["usesCleartextTraffic"] == "true"
                        }
                        "activity", "provider", "receiver", "service", "activity-alias" -> {
                            // An activity-alias sets currentComponent so its launcher filter
                            // counts, but it is not added to componentsV27.
                            currentComponent = qualify(out, attrs["name"] ?: "")
                            if (name != "activity-alias" && currentComponent.isNotEmpty()) out.componentsV27 += currentComponent
                            val permission = attrs["permission"] ?: ""
                            if (permission == "android.permission.BIND_ACCESSIBILITY_SERVICE") out.accessibility = true
                            if (permission == "android.permission.BIND_DEVICE_ADMIN") out.deviceAdmin = true
                            if (permission == "android.permission.BROADCAST_SMS") out.smsRole = true
                            // Only an explicit exported="true" with no permission is counted; an
                            // absent exported is not.
                            if (attrs["exported"] == "true" && permission.isBlank()) out.exportedUnprotected++
                        }
                        "action" -> attrs["name"]?.let {
                            out.actions += it
                            // The stack already holds this action, so the element before it is its
                            // parent.
                            if (stack.size >= 2 && stack[stack.lastIndex - 1] == "intent-filter" &&
                                it == "android.intent.action.MAIN"
                            ) {
                                filterMain = true
                            }
                        }
                        "category" -> if (stack.size >= 2 && stack[stack.lastIndex - 1] == "intent-filter" &&
                            attrs["name"] == "android.intent.category.LAUNCHER"
                        ) {
                            filterLauncher = true
                        }
                        "intent-filter" -> {
                            // Reset at each filter start so MAIN and LAUNCHER from different
                            // filters never combine.
                            filterMain = false
                            filterLauncher = false
                        }
                    }
                }
                259 -> {
                    val name = str(strings, b.i32(i + 20))
                    // With package a.b, an activity ".Main" whose filter has MAIN and LAUNCHER
                    // adds "La/b/Main;".
                    if (name == "intent-filter" && filterMain && filterLauncher && currentComponent.isNotEmpty()) {
                        out.launchersV27 += currentComponent
                    }
                    if (name in setOf("service", "receiver", "activity", "activity-alias", "provider")) {
                        // Clearing on close keeps filters outside any component from registering a
                        // launcher.
                        currentComponent = ""
                    }
                    // The closing name must equal the name popped from the stack.
                    if (headerSize < 16 || chunk < 24 || stack.isEmpty() || stack.removeAt(stack.lastIndex) != str(strings, b.i32(i + 20))) {
                        throw ScanProblemV25("Manifest etiketleri uyuşmuyor.")
                    }
                }
                // Text chunks are only size-checked; their content is ignored.
                260 -> if (headerSize < 16 || chunk < 28) throw ScanProblemV25("Manifest metin kaydı geçersiz.")
                384 -> {
                    // Only one id table is accepted, with an 8-byte header and a body made of
                    // whole 4-byte entries.
                    if (headerSize != 8 || (chunk - 8) % 4 != 0 || resources.isNotEmpty()) {
                        throw ScanProblemV25("Manifest kaynak kimlik tablosu geçersiz.")
                    }
                    // Entry k becomes resources[k]; a 24-byte chunk yields 4 ids.
                    resources = (0 until (chunk - 8) / 4).map { b.i32(i + 8 + it * 4) }
                }
                else -> throw ScanProblemV25("Desteklenmeyen manifest parçası.")
            }
            i += chunk
        }
        if (i != b.size || stack.isNotEmpty() || roots != 1 || !appSeen || out.packageName.isBlank()) {
            throw ScanProblemV25("Manifest eksik veya geçersiz.")
        }
        return out
    }

    /**
     * Turns a class name into a JVM descriptor using the package set by the root: ".Main" in a.b
     * gives "La/b/Main;", "x.Y" gives "Lx/Y;", and "Main" gives "La/b/Main;".
     */
    private fun qualify(m: ManifestV25, raw: String): String {
        if (raw.isEmpty()) return ""
        val full = when { raw.startsWith('.') -> m.packageName + raw; raw.contains('.') -> raw; else -> "${m.packageName}.$raw" }
        return "L${full.replace('.', '/')};"
    }

    /**
     * getOrNull returns null for negative or too-large indexes, so both throw, including -1.
     */
    private fun str(strings: List<String>, i: Int) = strings.getOrNull(i) ?: throw ScanProblemV25("Manifest metin konumu geçersiz.")

    /**
     * All offsets read here are relative to the chunk start.
     */
    private fun pool(b: BytesV25, start: Int, headerSize: Int, chunk: Int, budget: ScanBudgetV25): List<String> {
        if (headerSize < 28) throw ScanProblemV25("Manifest metin başlığı geçersiz.")
        val count = b.offset(start + 8); val style = b.offset(start + 12); val flags = b.i32(start + 16)
        val strings = b.offset(start + 20); val styles = b.offset(start + 24)
        // With header 28, count 10 and style 0, the offset table ends at 68, so strings must be at
        // least 68.
        if (count > 80_000 || style > 80_000 || headerSize + (count + style) * 4L > chunk || strings < headerSize + (count + style) * 4L || strings > chunk) {
            throw ScanProblemV25("Manifest metin tablosu sınırların dışında.")
        }
        // String data ends where the style data begins, or at the chunk end when there is none.
        val end = start + if (styles != 0) styles else chunk
        if (end < start + strings || end > start + chunk) throw ScanProblemV25("Manifest metin bölümü geçersiz.")
        var retained = 0L
        return (0 until count).map { n ->
            if ((n and 127) == 0) budget.check()
            val off = b.offset(start + headerSize + n * 4)
            if (off > end - start - strings) throw ScanProblemV25("Manifest metin konumu geçersiz.")
            val cursor = CursorV25(b, start + strings + off, end)
            // Flag 0x100 selects UTF-8 entries with separate char and byte lengths; otherwise
            // entries are UTF-16.
            val value = if ((flags and 0x100) != 0) {
                val chars = len8(b, cursor); val bytes = len8(b, cursor)
                if (bytes > 32_768) throw ScanProblemV25("Manifest metni çok uzun.")
                // Each string is costed at 2 bytes per char plus 64, so 100 ten-char strings
                // retain 8,400 against maxNameBytesV45 when that limit is set.
                retained += chars * 2L + 64
                if (budget.limits.maxNameBytesV45?.let { retained > it } == true) {
                    throw AntivixWorkLimitV45("Manifest metin tablosu bellek bütçesini aştı.")
                }
                val raw = b.slice(cursor.take(bytes), bytes)
                // The strict decoder raises an exception on malformed input, which is rethrown as
                // ScanProblemV25.
                val text = try { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString() }
                    catch (e: Exception) { throw ScanProblemV25("Manifest UTF-8 kodlaması geçersiz.") }
                // A zero terminator must follow, and the decoded UTF-16 length must equal the
                // declared char count.
                if (b.u8(cursor.take(1)) != 0 || text.length != chars) throw ScanProblemV25("Manifest UTF-8 metni geçersiz.")
                text
            } else {
                val chars = len16(b, cursor); if (chars > 32_768) throw ScanProblemV25("Manifest metni çok uzun.")
                retained += chars * 2L + 64
                if (budget.limits.maxNameBytesV45?.let { retained > it } == true) {
                    throw AntivixWorkLimitV45("Manifest metin tablosu bellek bütçesini aştı.")
                }
                // The text is chars * 2 bytes of UTF-16LE followed by a two-byte zero terminator.
                val text = String(b.slice(cursor.take(chars * 2), chars * 2), Charsets.UTF_16LE)
                if (b.u16(cursor.take(2)) != 0) throw ScanProblemV25("Manifest UTF-16 metni geçersiz.")
                text
            }
            value
        }
    }

    // One length byte, or two when the high bit of the first is set
    private fun len8(b: BytesV25, c: CursorV25): Int {
        val first = b.u8(c.take(1))
        // The bytes 0x81 then 0x02 give (1 shl 8) or 2 = 258.
        return if ((first and 0x80) != 0) b.u8(c.take(1)) or ((first and 0x7f) shl 8) else first
    }

    // One 16-bit length unit, or two when the high bit of the first is set
    private fun len16(b: BytesV25, c: CursorV25): Int {
        val first = b.u16(c.take(2))
        // The units 0x8001 then 0x0002 give (1 shl 16) or 2 = 65538.
        return if ((first and 0x8000) != 0) b.u16(c.take(2)) or ((first and 0x7fff) shl 16) else first
    }
}
