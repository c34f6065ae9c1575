/*
 * Runs a bounded static inspection of an APK, and optionally its split parts, and returns one
 * ApkDeepStaticScanResult. The public entry points first take a permit from AntivixScanGateV42.
 * The unlocked scan then hashes the base file and checks each part's identity and signature. It
 * walks every archive entry, detects its kind from leading bytes, and sends DEX, ELF, JVM class,
 * manifest, nested ZIP and gzip payloads to analyzers that fill a shared fact map, a problem set
 * and a notice set. Rules and behavior proofs are then evaluated over those facts, and the inputs
 * are hashed again so changed content discards identities and proofs. A single ScanBudgetV25 is
 * checked between steps, carries the current progress span and temporary payload storage, and is
 * closed on every exit.
 */
package com.calteria.cyrven.security.apk

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile

internal object AntivixApkCoreV25 {
    /**
     * Convenience form of scanWithProgress with no progress callback, no related parts, no timing
     * sink, and the default temporary directory.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun scan(
        file: File,
        expectedSha256: String? = null,
        limits: ApkScanLimitsV25 = ApkScanLimitsV25(),
        platformSdk: Int = 35,
        continueScan: () -> Boolean = { true }
    ): ApkDeepStaticScanResult = scanWithProgress(file, expectedSha256, limits, platformSdk, null, continueScan)

    /**
     * Takes an admission permit before scanning and closes it on every exit path, including
     * exceptions. If cancellation or an interrupt happens while waiting for admission, it returns
     * an unscanned result with a cancellation limitation. If memory runs out at that point, it
     * returns the memory-shortage result instead. When a timing sink is supplied, the whole scan
     * is recorded under "deep_total".
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun scanWithProgress(
        file: File,
        expectedSha256: String? = null,
        limits: ApkScanLimitsV25 = ApkScanLimitsV25(),
        platformSdk: Int = 35,
        onProgress: ((ApkScanProgressV26) -> Unit)? = null,
        continueScan: () -> Boolean = { true },
        relatedApksV39: List<ApkRelatedInputV39> = emptyList(),
        temporaryDirectoryV41: File? = null,
        timingsV42: AntivixScanTimingsV42? = null
    ): ApkDeepStaticScanResult {
        val permit = try {
            AntivixScanGateV42.enter(continueScan)
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here so that callers can still see it. AntivixAdmissionCancelledV42 is treated
            // as a plain cancellation and is left alone.
            if (e !is AntivixAdmissionCancelledV42) {
                Thread.currentThread().interrupt()
            }
            return ApkDeepStaticScanResult(
                false, 0, 0, 0, 0, emptyList(), 0, "Tarama iptal edildi.",
                limitations = listOf("İnceleme durduruldu.")
            )
        } catch (e: OutOfMemoryError) {
            return ApkDeepStaticScanResult(
                false, 0, 0, 0, 0, emptyList(), 0,
                "Bu APK için kullanılabilir bellek yeterli olmadı.",
                limitations = listOf("Bellek yetersizliği nedeniyle inceleme tamamlanamadı.")
            )
        }
        try {
            // Without a timing sink, the scan runs directly and no clock reading is taken.
            if (timingsV42 == null) {
                return scanUnlockedWithProgressV39(
                    file, expectedSha256, limits, platformSdk, onProgress,
                    continueScan, relatedApksV39, temporaryDirectoryV41, timingsV42
                )
            }
            val totalStartedV42 = System.nanoTime()
            try {
                return scanUnlockedWithProgressV39(
                    file, expectedSha256, limits, platformSdk, onProgress,
                    continueScan, relatedApksV39, temporaryDirectoryV41, timingsV42
                )
            } finally {
                // This is in a finally block so the total time is recorded even when the scan
                // throws.
                timingsV42.add("deep_total", System.nanoTime() - totalStartedV42)
            }
        } finally {
            permit.close()
        }
    }

    /**
     * Runs the scan after admission. Apart from cancellation and the exceptions declared here,
     * failures are turned into entries in the partial set rather than thrown. The result counts as
     * scanned only when no partial problem was recorded.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun scanUnlockedWithProgressV39(
        file: File,
        expectedSha256: String? = null,
        limits: ApkScanLimitsV25 = ApkScanLimitsV25(),
        platformSdk: Int = 35,
        onProgress: ((ApkScanProgressV26) -> Unit)? = null,
        continueScan: () -> Boolean = { true },
        relatedApksV39: List<ApkRelatedInputV39> = emptyList(),
        temporaryDirectoryV41: File? = null,
        timingsV42: AntivixScanTimingsV42? = null
    ): ApkDeepStaticScanResult {
        val progress = AntivixProgressV26(onProgress)
        // Temporary payload files go next to the APK unless a directory is supplied.
        // File.parentFile is null for a bare file name.
        val tempRoot = temporaryDirectoryV41 ?: file.parentFile
        val budget = ScanBudgetV25(limits, tempRoot, continueScan)
        try {
            // Ordered, de-duplicated problems. Any entry makes the result unscanned, and more than
            // 64 stops the archive walk.
            val partial = LinkedHashSet<String>()
            val notices = LinkedHashSet<String>()
            // Per-method facts filled by the DEX and JVM scanners and later read by the rule,
            // behavior and dynamic-code checks.
            val facts = budget.newFactMap()
            // Class hierarchy shared between AntivixDexV25 and AntivixBehaviorV27.
            val hierarchyV28 = HashMap<String, String>()
            val hashes = LinkedHashSet<String>()
            // Keyed by SHA-256. Because putIfAbsent is used, the first path seen for identical
            // content is kept.
            val artifacts = linkedMapOf<String, ApkCodeArtifactV26>()
            var sha256: String? = null
            var dexFiles = 0; var archives = 0; var nativeLibraries = 0
            var signature = SignatureResultV25("NOT_CHECKED")
            var manifest: ManifestV25? = null
            var hiddenDex = false; var nativeIntegrity = false; var opaqueCode = false
            // This flag, rootArchiveProcessedV29, validRootDexPartsV29, hashVerifiedV29 and
            // behaviorAnalyzedV29 must all hold for behaviorProofScopeCompleteV29 to be true.
            var proofCollectionCompleteV29 = true
            var rootArchiveProcessedV29 = false
            // Counts root classesN.dex entries of signed inputs whose bytes really are DEX and
            // whose analysis did not throw.
            var validRootDexPartsV29 = 0
            var hashVerifiedV29 = false
            val inputArtifactsV39 = mutableListOf<ApkCodeArtifactV26>()
            var seenRootSignatureV39 = false
            var behaviorProofs = emptyList<ApkBehaviorProofV27>()
            var behaviorAnalyzedV29 = false

            // Clears the facts and closes the budget before building the result, so memory is
            // released before the result is allocated. In device-deep mode the hash and
            // certificates are left out.
            fun memoryResult(): ApkDeepStaticScanResult {
                facts.clear()
                budget.close()
                return ApkDeepStaticScanResult(
                    false, dexFiles, budget.entries, archives, nativeLibraries, emptyList(), 0,
                    "Bu APK için kullanılabilir bellek yeterli olmadı.",
                    if (limits.deviceDeepV45) null else sha256,
                    if (limits.deviceDeepV45) emptyList() else signature.certificates, signature.status,
                    budget.methods, budget.invokes,
                    limitations = listOf("Bellek yetersizliği nedeniyle inceleme tamamlanamadı.")
                )
            }

            // Walks one archive's records and analyzes each entry. verifySignature is true only
            // for the top-level inputs (the base APK and its parts) and false for archives nested
            // inside them. containerPrefix builds the "outer!/inner" virtual paths and the scan
            // scopes.
            fun inspectArchive(
                archive: File, nested: Int, containerPrefix: String, verifySignature: Boolean,
                progressSpan: ScanProgressSpanV26? = null
            ) {
                // Dispatches one stored payload by its detected kind. It installs analysisSpan as
                // the budget's current progress span and restores the previous span afterwards, so
                // nested calls can be stacked.
                fun analyze(
                    payload: AntivixPayloadV25, type: String, path: String, depth: Int, scope: String,
                    rootPrimary: Boolean = false, transparentGzip: Boolean = false,
                    analysisSpan: ScanProgressSpanV26? = null
                ) {
                    val payloadFile = payload.file
                    val previousProgress = budget.progressV26
                    budget.progressV26 = analysisSpan
                    analysisSpan?.fraction(0.0)
                    try {
                        when (type) {
                            "UNSUPPORTED" -> partial.add("$path: Bu gömülü arşiv biçimi analiz edilemiyor.")
                            "DECLARED_CODE" -> partial.add("$path: Kod veya arşiv uzantısı içerikle uyuşmuyor.")
                            "DEX" -> {
                                // Every DEX counts, including nested ones. Only a classesN.dex at
                                // depth 0 is considered primary, and any other DEX marks hidden
                                // code.
                                dexFiles++
                                if (!rootPrimary) hiddenDex = true
                                val startedV42 = System.nanoTime()
                                try {
                                    BytesV25(payloadFile ?: throw ScanProblemV25("DEX geçici kaydı bulunamadı."), budget).use {
                                        AntivixDexV25(it, path, budget, facts, partial, scope, hierarchyV28).scan()
                                    }
                                } finally {
                                    timingsV42?.add("dex", System.nanoTime() - startedV42)
                                }
                            }
                            "ELF" -> {
                                nativeLibraries++
                                val imports = BytesV25(payloadFile ?: throw ScanProblemV25("Native kod geçici kaydı bulunamadı."), budget).use {
                                    AntivixElfV25.imports(it, budget)
                                }
                                // Flags native integrity when the ELF imports any of these libc
                                // process-execution functions.
                                if (imports.any { it in setOf("system", "execve", "execl", "execvp", "popen") }) {
                                    nativeIntegrity = true
                                }
                                notices.add("Native kütüphanelerin ELF yapısı ve dış sembolleri incelendi; makine kodu çalıştırılmadı.")
                            }
                            "ZIP" -> {
                                archives++
                                if (!transparentGzip && depth >= limits.maxNestedDepth) {
                                    partial.add("$path: İç içe arşiv derinliği sınırına ulaştı.")
                                    return
                                }
                                inspectArchive(
                                    payloadFile ?: throw ScanProblemV25("Gömülü arşiv kaydı bulunamadı."),
                                    if (transparentGzip) depth else depth + 1, path, false,
                                    progressSpan = analysisSpan
                                )
                            }
                            "GZIP" -> {
                                // Unlike ZIP, a gzip beyond the limit throws. Example: at depth 2
                                // with a limit of 2, 3 > 2 throws, and the enclosing entry handler
                                // records the message.
                                if (depth + 1 > limits.maxNestedDepth) throw ScanProblemV25("$path: Gzip derinliği sınırına ulaştı.")
                                var unwrapped: AntivixPayloadV25? = null
                                try {
                                    val source = payloadFile ?: throw ScanProblemV25("Gzip geçici kaydı bulunamadı.")
                                    source.inputStream().buffered(65536).use { raw ->
                                        GZIPInputStream(raw, 65536).use { inflater ->
                                            val head = readPrefix(inflater, 8, budget)
                                            // The name is empty here, so only magic bytes decide
                                            // the kind, and DECLARED_CODE cannot occur for gzip
                                            // content.
                                            val nestedType = kind(head, "")
                                            budget.progressV26 = analysisSpan?.child(0.0, 0.25, "Gömülü içerik açılıyor")
                                            // The 8 bytes already taken from the inflater are
                                            // passed as head so that the stored payload starts
                                            // from the beginning of the decompressed content.
                                            unwrapped = budget.payloadStorage.capture(inflater, head, nestedType in payloadKinds, codePolicy = true)
                                            if (nestedType in hashKinds) {
                                                val hashed = unwrapped!!
                                                hashes.add(hashed.sha256); artifacts.putIfAbsent(hashed.sha256, ApkCodeArtifactV26(hashed.sha256, "$path!/gzip", nestedType))
                                            }
                                            // Recurses one level deeper with transparentGzip set,
                                            // under the virtual path "path!/gzip".
                                            analyze(
                                                unwrapped!!, nestedType, "$path!/gzip", depth + 1, "$scope:gzip",
                                                transparentGzip = true,
                                                analysisSpan = analysisSpan?.child(0.25, 1.0, "Gömülü kod inceleniyor")
                                            )
                                        }
                                    }
                                } finally {
                                    // Releases the decompressed temporary file even when
                                    // decompression or analysis fails.
                                    budget.payloadStorage.release(unwrapped?.file)
                                }
                            }
                            "CLASS" -> {
                                BytesV25(payloadFile ?: throw ScanProblemV25("JVM geçici kaydı bulunamadı."), budget).use {
                                    AntivixJvmClassV25(it, path, budget, facts, partial, scope).scan()
                                }
                                notices.add("Gömülü JVM kaynaklarının yapısı ve statik çağrıları incelendi; sınıflar çalıştırılmadı.")
                            }
                            "MANIFEST" -> {
                                BytesV25(payloadFile ?: throw ScanProblemV25("Manifest geçici kaydı bulunamadı."), budget).use {
                                    val parsed = AntivixManifestV25.parse(it, budget)
                                    // The first manifest becomes the merged one. A later manifest
                                    // with a different package name marks the part set
                                    // inconsistent and incomplete.
                                    val current = manifest
                                    if (current == null) {
                                        manifest = parsed
                                    } else if (current.packageName != parsed.packageName) {
                                        proofCollectionCompleteV29 = false
                                        partial.add("APK parçaları farklı uygulamalara ait.")
                                    } else {
                                        // Split parts of one application share a single merged manifest.
                                        current.permissions.addAll(parsed.permissions)
                                        current.actions.addAll(parsed.actions)
                                        current.componentsV27.addAll(parsed.componentsV27)
                                        current.launchersV27.addAll(parsed.launchersV27)
                                        current.accessibility = current.accessibility || parsed.accessibility
                                        current.deviceAdmin = current.deviceAdmin || parsed.deviceAdmin
                                        current.smsRole = current.smsRole || parsed.smsRole
                                        // Unprotected exported components are counted, so the
                                        // totals of matching parts are added together.
                                        current.exportedUnprotected = current.exportedUnprotected + parsed.exportedUnprotected
                                    }
                                }
                            }
                        }
                    } finally {
                        // Restores the caller's span, so after a nested analyze the outer entry
                        // keeps reporting progress.
                        budget.progressV26 = previousProgress
                    }
                }

                // Cancellation and limits are checked before reading the archive's central layout.
                budget.check()
                val layout = AntivixZipV25.layout(archive, budget)
                if (verifySignature) {
                    // Signature verification takes the 8 to 18 percent band of overall progress.
                    val signatureSpan = progress.span(8.0, 18.0, "İmza doğrulanıyor")
                    signatureSpan.fraction(0.0)
                    budget.progressV26 = signatureSpan
                    val signatureStartedV42 = System.nanoTime()
                    val verifiedSignature = try {
                        AntivixSignatureV25.verify(archive, layout, budget, platformSdk)
                    } finally {
                        timingsV42?.add("signature", System.nanoTime() - signatureStartedV42)
                    }
                    // The first signed input (the base) provides the result's signature. Each
                    // later part must verify with the same certificate set, otherwise the proof
                    // scope is incomplete.
                    if (!seenRootSignatureV39) {
                        signature = verifiedSignature
                        seenRootSignatureV39 = true
                    } else if (!verifiedSignature.status.startsWith("VERIFIED_") ||
                        verifiedSignature.certificates.toSet() != signature.certificates.toSet()
                    ) {
                        partial.add("Ek APK parçasının imzası ana APK ile birlikte doğrulanamadı.")
                        proofCollectionCompleteV29 = false
                    }
                    // Both problems go into a set, so for the base, where the two are the same
                    // object, the message appears only once.
                    verifiedSignature.problem?.let(partial::add)
                    signature.problem?.let(partial::add); notices.addAll(signature.warnings)
                    // Each signed input must contain exactly one root AndroidManifest.xml.
                    if (layout.records.count { it.name == "AndroidManifest.xml" } != 1) {
                        proofCollectionCompleteV29 = false; partial.add("APK ana manifesti bulunamadı.")
                    }
                }
                // Each record weighs at least 1 so that empty entries still move progress forward.
                // Example: sizes 0 and 300 give a total of 301, the first span is 0 to 1/301, and
                // the second runs to 1.0.
                val totalInputWeightV33 = layout.records.sumOf { maxOf(1L, it.size).toDouble() }
                var completedInputWeightV33 = 0.0
                ZipFile(archive).use { zip ->
                    layout.records.forEach { item ->
                        budget.entry()
                        val thisInputWeightV33 = maxOf(1L, item.size).toDouble()
                        val fileSpan = progressSpan?.child(
                            completedInputWeightV33 / totalInputWeightV33,
                            (completedInputWeightV33 + thisInputWeightV33) / totalInputWeightV33,
                            "APK içeriği inceleniyor"
                        )
                        val virtualName = if (containerPrefix.isEmpty()) item.name else "$containerPrefix!/${item.name}"
                        // A directory record must carry no data, otherwise the whole archive is
                        // rejected by the outer catch.
                        if (item.name.endsWith('/')) {
                            if (item.size != 0L) throw ScanProblemV25("$virtualName: Dizin girdisinde dosya içeriği var.")
                            completedInputWeightV33 += thisInputWeightV33
                            fileSpan?.fraction(1.0)
                            return@forEach
                        }
                        // Matches classes.dex, classes2.dex to classes9.dex, and classes10.dex
                        // upwards. It does not match classes1.dex or classes01.dex.
                        val dexPart = Regex("classes(?:[2-9]|[1-9][0-9]+)?\\.dex").matches(item.name)
                        val legacyDex = verifySignature && dexPart
                        // Failures in critical entries (root DEX parts and the manifest of a
                        // signed input) clear proof completeness.
                        val critical = verifySignature && (legacyDex || item.name == "AndroidManifest.xml")
                        var payload: AntivixPayloadV25? = null; var type = ""; var prefix = ByteArray(0)
                        try {
                            budget.progressV26 = fileSpan?.child(0.0, 0.25, "İçerik okunuyor")
                            val entry = zip.getEntry(item.name) ?: throw ScanProblemV25("$virtualName: Arşiv girdisi okunamadı.")
                            zip.getInputStream(entry).use { input ->
                                prefix = readPrefix(input, 8, budget); type = kind(prefix, item.name)
                                // The root manifest of a signed input is a binary document with no
                                // recognised magic, so its type is forced to MANIFEST.
                                if (verifySignature && item.name == "AndroidManifest.xml") type = "MANIFEST"
                                if (!limits.deviceDeepV45 || type.isNotEmpty()) {
                                    val zipReadStartedV42 = System.nanoTime()
                                    try {
                                        // Arguments are: whether the kind is stored for analysis,
                                        // the declared size and CRC from the layout, and whether
                                        // the content was recognised at all.
                                        payload = budget.payloadStorage.capture(
                                            input, prefix, type in payloadKinds, item.size, item.crc, type.isNotBlank()
                                        )
                                    } finally {
                                        timingsV42?.add("zip_read", System.nanoTime() - zipReadStartedV42)
                                    }
                                }
                            }
                            // Device-deep scans leave unrecognised content unstored and unanalysed.
                            if (limits.deviceDeepV45 && type.isEmpty()) {
                                // An asset over 64 KiB with a zero byte in its first 8 bytes is
                                // treated as opaque code.
                                if (item.name.startsWith("assets/") && item.size > 65536L && prefix.any { it == 0.toByte() }) opaqueCode = true
                                return@forEach
                            }
                            // Non-null here, because capture runs for every entry outside
                            // device-deep mode and for every typed entry inside it.
                            val captured = payload!!
                            if (type in hashKinds) { hashes.add(captured.sha256); artifacts.putIfAbsent(captured.sha256, ApkCodeArtifactV26(captured.sha256, virtualName, type)) }
                            if (type.isEmpty() && item.name.startsWith("assets/") && captured.size > 65536L && prefix.any { it == 0.toByte() }) opaqueCode = true
                            // A root classesN.dex whose bytes are not DEX breaks proof
                            // completeness.
                            if (legacyDex && type != "DEX") proofCollectionCompleteV29 = false
                            // Root DEX parts and classes of signed inputs share the empty scope.
                            // Inside a nested archive they share that archive's path. Everything
                            // else gets "prefix#name". Example: base classes2.dex uses "", and
                            // classes.dex inside assets/x.zip uses "assets/x.zip".
                            val nextScope = when {
                                type == "DEX" && dexPart -> if (verifySignature) "" else containerPrefix
                                type == "DEX" -> "$containerPrefix#${item.name}"
                                type == "CLASS" -> if (verifySignature) "" else containerPrefix
                                else -> "$containerPrefix#${item.name}"
                            }
                            // Comparing the partial size before and after analysis shows whether a
                            // critical entry reported a problem without throwing.
                            val previousPartialSize = partial.size
                            val analysisSpan = fileSpan?.child(0.25, 1.0, "Uygulama kodu inceleniyor")
                            analyze(
                                payload = captured, type = type, path = virtualName, depth = nested,
                                scope = nextScope, rootPrimary = nested == 0 && dexPart,
                                analysisSpan = analysisSpan
                            )
                            if (critical && partial.size != previousPartialSize) proofCollectionCompleteV29 = false
                            if (legacyDex && type == "DEX") validRootDexPartsV29++
                        } catch (e: AntivixWorkLimitV45) {
                            throw e
                        } catch (e: ScanProblemV25) {
                            if (critical) proofCollectionCompleteV29 = false
                            partial.add(e.message ?: "$virtualName: Bir APK bölümü okunamadı.")
                            // Checked after recording the problem so that cancellation still stops
                            // the walk.
                            budget.check()
                        } catch (e: IOException) {
                            if (critical) proofCollectionCompleteV29 = false
                            partial.add("$virtualName: İçerik okunamadı veya sıkıştırma yapısı geçersiz.")
                            budget.check()
                        } finally {
                            // Runs for failed entries too, so temporary files are released and
                            // progress reaches the end of the entry's span.
                            budget.payloadStorage.release(payload?.file)
                            completedInputWeightV33 += thisInputWeightV33
                            budget.progressV26 = null
                            fileSpan?.fraction(1.0)
                        }
                        // More than 64 problems aborts the remaining walk, and that message goes
                        // to the outer handler.
                        if (partial.size > 64) throw ScanProblemV25("APK içinde çok sayıda incelenemeyen bölüm var.")
                    }
                }
                // Set only after a signed input's records were all walked without an escaping
                // exception.
                if (verifySignature) rootArchiveProcessedV29 = true
            }

            try {
                // Empty files, missing files and files over maxApkBytes are rejected before any
                // reading.
                if (!file.isFile || file.length() <= 0L || file.length() > limits.maxApkBytes) throw ScanProblemV25("APK dosya boyutu desteklenen sınırların dışında.")
                val hashSpan = progress.span(0.0, 8.0, "Dosya bütünlüğü doğrulanıyor")
                hashSpan.fraction(0.0)
                budget.progressV26 = hashSpan
                // Accepted only as 64 hexadecimal characters after trimming and lowercasing. Any
                // other value becomes null.
                val suppliedHashV45 = expectedSha256?.trim()?.lowercase(Locale.ROOT)
                    ?.takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' } }
                if (limits.deviceDeepV45 && suppliedHashV45 != null) {
                    // A well-formed hash supplied for a device-deep scan is used without rehashing.
                    sha256 = suppliedHashV45
                } else {
                    val shaDigest = MessageDigest.getInstance("SHA-256")
                    val sourceHashStartedV42 = System.nanoTime()
                    try {
                        file.inputStream().use { input ->
                            val buffer = ByteArray(65536)
                            var total = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The byte count is capped while streaming, in case the file grows
                                // after its length was checked.
                                total += read; if (total > limits.maxApkBytes) throw ScanProblemV25("APK boyut sınırını aştı.")
                                shaDigest.update(buffer, 0, read); budget.check()
                                budget.progressV26?.update(total, file.length())
                            }
                        }
                    } finally {
                        timingsV42?.add("apk_hash", System.nanoTime() - sourceHashStartedV42)
                    }
                    sha256 = shaDigest.digest().hexV25()
                }
                // On mismatch no archive is inspected. The scan goes on to evaluation with empty
                // facts and is marked unscanned.
                if (expectedSha256 != null && !sha256.equals(expectedSha256.trim(), true))
                    partial.add("Seçilen dosya tarama sırasında değişmiş; farklı içeriklerin sonuçları birleştirilmedi.")
                else {
                    val base = ApkRelatedInputV39(file, sha256!!, "base.apk")
                    val inputs = listOf(base) + relatedApksV39
                    // Duplicates are compared by canonical path, so two spellings of the same file
                    // are caught.
                    if (inputs.map { it.file.canonicalPath }.distinct().size != inputs.size) {
                        throw ScanProblemV25("APK parça listesinde tekrarlanan dosya var.")
                    }
                    // Parts share the 18 to 92 percent band in proportion to their length.
                    // Example: a 30 MB base and a 10 MB split give 18 to 73.5 and 73.5 to 92.
                    val totalPartWeightV33 = inputs.sumOf { maxOf(1L, it.file.length()).toDouble() }
                    var completedPartWeightV33 = 0.0
                    inputs.forEachIndexed { index, input ->
                        budget.check(); if (!input.file.isFile || input.file.length() <= 0L) throw ScanProblemV25("Bir APK parçası okunamadı.")
                        // The base reuses the hash just computed. In device-deep mode a part's
                        // supplied hash is trusted; otherwise the part is hashed.
                        val actualHash = if (index == 0) sha256!! else if (limits.deviceDeepV45) input.expectedSha256 else AntivixDeviceHashV39.hash(input.file, continueScan)
                        if (!actualHash.equals(input.expectedSha256, true)) throw ScanProblemV25("APK parça kimliği inceleme başlangıcında değişti.")
                        inputArtifactsV39 += ApkCodeArtifactV26(actualHash, input.displayName, "APK")
                        // Only parts are added to the hashes and artifacts, because the base is
                        // already identified by sha256.
                        if (index > 0) {
                            hashes.add(actualHash)
                            artifacts.putIfAbsent(actualHash, ApkCodeArtifactV26(actualHash, input.displayName, "APK"))
                        }
                        val thisPartWeightV33 = maxOf(1L, input.file.length()).toDouble()
                        val partSpanV33 = progress.span(
                            18.0 + completedPartWeightV33 * 74.0 / totalPartWeightV33,
                            18.0 + (completedPartWeightV33 + thisPartWeightV33) * 74.0 / totalPartWeightV33,
                            "APK parçaları inceleniyor"
                        )
                        // Every input starts at depth 0 with signature checks. The base has no
                        // prefix, and each part uses its display name.
                        inspectArchive(input.file, 0, if (index == 0) "" else input.displayName, true, partSpanV33)
                        completedPartWeightV33 += thisPartWeightV33
                    }
                }
            } catch (e: OutOfMemoryError) {
                return memoryResult()
            } catch (e: ScanProblemV25) {
                proofCollectionCompleteV29 = false
                partial.add(e.message ?: "APK incelemesi tamamlanamadı.")
            } catch (e: Exception) {
                proofCollectionCompleteV29 = false
                partial.add("APK dosyası okunamadı veya arşiv yapısı geçersiz.")
            }

            // Relation analysis takes the 92 to 98 percent band.
            val evaluationSpan = progress.span(92.0, 98.0, "Kod ilişkileri değerlendiriliyor")
            evaluationSpan.fraction(0.0)
            budget.progressV26 = evaluationSpan
            val rules: List<ApkStaticRuleV25> = try {
                // Pending call links are resolved before any rule reads the facts.
                if (facts is AntivixMethodStoreV25) {
                    facts.finishPendingV41()
                } else {
                    facts.values.forEach { budget.finishCalls(it) }
                }
                // Device-deep mode skips behavior evaluation, so its proofs stay empty.
                if (limits.deviceDeepV45) {
                    notices.add("Cihaz derin taraması kod göstergelerini ve sınırlı çağrı ilişkilerini inceler; tüm programın veri akışını çözmez. Kod dışı kaynakların başlıkları kontrol edilir.")
                } else {
                    val behaviorStartedV42 = System.nanoTime()
                    val evaluated = try {
                        // Behavior proofs need a manifest. Without one, behaviorAnalyzedV29 stays
                        // false.
                        manifest?.let { AntivixBehaviorV27.evaluate(facts, it, budget, hierarchyV28) } ?: emptyList()
                    } finally {
                        timingsV42?.add("behavior", System.nanoTime() - behaviorStartedV42)
                    }
                    behaviorProofs = evaluated
                    behaviorAnalyzedV29 = manifest != null
                }
                val rulesStartedV42 = System.nanoTime()
                try {
                    // Each behavior proof is turned into a rule with a fixed score of 95.
                    AntivixRulesV25.evaluate(facts, manifest, hiddenDex, nativeIntegrity, opaqueCode, budget) +
                        behaviorProofs.map { ApkStaticRuleV25(it.id, it.title, it.reason, 95, it.evidence) }
                } finally {
                    timingsV42?.add("rules", System.nanoTime() - rulesStartedV42)
                }
            } catch (e: OutOfMemoryError) {
                return memoryResult()
            } catch (e: ScanProblemV25) {
                partial.add(e.message ?: "Kod ilişkileri incelemesi tamamlanamadı.")
                emptyList()
            }

            // Reports whether any method shows dynamic loading or reflection, using whichever fact
            // store is in use.
            val dynamicCode = try {
                if (facts is AntivixMethodStoreV25) {
                    facts.hasAnyCapV42(CapV25.DYNAMIC, CapV25.REFLECTION)
                } else {
                    facts.values.any { CapV25.DYNAMIC in it.caps || CapV25.REFLECTION in it.caps }
                }
            } catch (e: OutOfMemoryError) {
                return memoryResult()
            } catch (e: ScanProblemV25) {
                partial.add(e.message ?: "Metot analizi okunamadı.")
                false
            }
            if (dynamicCode) {
                notices.add("Çalışırken indirilen kod ve yansıma hedefleri statik incelemeyle bütünüyle görülemez.")
            }

            // The 99 percent mark is emitted before the final identity check.
            progress.emit(99.0, "Sonuç hazırlanıyor")
            try {
                if (sha256 != null) {
                    // Re-hash every input so that content changed during the scan is not trusted.
                    val after = MessageDigest.getInstance("SHA-256")
                    val recheckStartedV42 = System.nanoTime()
                    try {
                        file.inputStream().buffered(65536).use { stream ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                budget.check()
                                val read = stream.read(buffer)
                                if (read < 0) break
                                after.update(buffer, 0, read)
                            }
                        }
                    } finally {
                        timingsV42?.add("apk_recheck", System.nanoTime() - recheckStartedV42)
                    }
                    // Parts are hashed again here, even in device-deep mode. On any mismatch,
                    // every identifier, the signature and the proofs are dropped.
                    hashVerifiedV29 = after.digest().hexV25() == sha256 &&
                        relatedApksV39.all { AntivixDeviceHashV39.hash(it.file, continueScan).equals(it.expectedSha256, true) }
                    if (!hashVerifiedV29) {
                        proofCollectionCompleteV29 = false
                        behaviorAnalyzedV29 = false
                        behaviorProofs = emptyList()
                        sha256 = null
                        hashes.clear()
                        artifacts.clear()
                        inputArtifactsV39.clear()
                        signature = SignatureResultV25("NOT_CHECKED")
                        partial.add("Seçilen dosya inceleme sırasında değişti; kod kanıtı kullanılmadı.")
                    }
                }
            } catch (e: ScanProblemV25) {
                behaviorAnalyzedV29 = false
                partial.add(e.message ?: "Dosya bütünlüğü tekrar doğrulanamadı.")
            } catch (e: IOException) {
                behaviorAnalyzedV29 = false
                partial.add("Dosya bütünlüğü tekrar doğrulanamadı.")
            }

            try {
                // A final cancellation check, so a scan cancelled late is reported as incomplete.
                budget.check()
            } catch (e: ScanProblemV25) {
                behaviorAnalyzedV29 = false
                partial.add(e.message ?: "Tarama iptal edildi.")
            }

            // Device-deep results expose identities only after a successful rehash.
            if (limits.deviceDeepV45 && !hashVerifiedV29) {
                sha256 = null
                signature = SignatureResultV25("NOT_CHECKED")
                hashes.clear()
                artifacts.clear()
                inputArtifactsV39.clear()
                behaviorProofs = emptyList()
            }
            // The 20 highest-scoring rules provide the findings and the maximum score.
            val ordered = rules.sortedByDescending { it.score }.take(20)
            // The message uses the first problem, cut to 220 characters. Limitations list the
            // problems first, then the notices, up to 72 in total.
            val result = ApkDeepStaticScanResult(
                partial.isEmpty(), dexFiles, budget.entries, archives, nativeLibraries,
                ordered.map { "${it.title}: ${it.explanation}" },
                ordered.maxOfOrNull { it.score } ?: 0,
                if (partial.isEmpty()) null else "Tarama eksik: ${partial.first().take(220)}",
                sha256, signature.certificates, signature.status,
                budget.methods, budget.invokes, ordered,
                (partial + notices).toList().take(72),
                hashes.toList(),
                embeddedArtifacts = artifacts.values.toList(),
                behaviorProofsV27 = behaviorProofs,
                behaviorProofScopeCompleteV29 = !limits.deviceDeepV45 && proofCollectionCompleteV29 && rootArchiveProcessedV29 &&
                    validRootDexPartsV29 > 0 && hashVerifiedV29 && behaviorAnalyzedV29,
                inputArtifactsV39 = inputArtifactsV39
            )
            // Progress reaches completion only for complete scans.
            if (result.scanned) {
                progress.finish()
            }
            return result
        } finally {
            // The budget is closed on every exit, including the early memory results.
            budget.close()
        }
    }

    /**
     * Reads up to count bytes and returns fewer at end of stream. If read returns 0, a single-byte
     * read is used so the loop keeps advancing. The budget is checked around each read so that
     * cancellation can interrupt slow streams.
     */
    private fun readPrefix(input: InputStream, count: Int, budget: ScanBudgetV25): ByteArray {
        val output = ByteArray(count)
        var filled = 0
        while (filled < count) {
            budget.check()
            val read = input.read(output, filled, count - filled)
            budget.check()
            if (read < 0) break
            if (read == 0) {
                val one = input.read(); if (one < 0) break; output[filled++] = one.toByte(); continue
            }
            filled += read
        }
        return output.copyOf(filled)
    }

    /**
     * Magic bytes decide first. Only unrecognised content with a code or archive extension becomes
     * DECLARED_CODE, and everything else is the empty kind.
     */
    private fun kind(bytes: ByteArray, name: String): String {
        // Bytes are compared as unsigned values, and input shorter than the pattern never matches.
        fun starts(vararg values: Int): Boolean =
            bytes.size >= values.size && values.indices.all { (bytes[it].toInt() and 0xff) == values[it] }

        return when {
            starts('d'.code, 'e'.code, 'x'.code, '\n'.code) -> "DEX"
            // Both the local-file-header signature and the end-of-central-directory signature,
            // which starts an empty archive, count as ZIP.
            starts(0x50, 0x4b, 3, 4) || starts(0x50, 0x4b, 5, 6) -> "ZIP"
            starts(0x7f, 0x45, 0x4c, 0x46) -> "ELF"
            starts(0xca, 0xfe, 0xba, 0xbe) -> "CLASS"
            starts(0x1f, 0x8b) -> "GZIP"
            starts(0x37, 0x7a, 0xbc, 0xaf, 0x27, 0x1c) ||
                starts('R'.code, 'a'.code, 'r'.code, '!'.code) -> "UNSUPPORTED"
            name.lowercase(Locale.ROOT).let { lower -> listOf(".dex", ".class", ".apk", ".jar", ".zip", ".so", ".rar", ".7z").any(lower::endsWith) } -> "DECLARED_CODE"
            else -> ""
        }
    }

    /**
     * Kinds whose payload is stored for analysis. hashKinds leaves out MANIFEST, so manifests
     * never become hashed artifacts.
     */
    private val payloadKinds = setOf("DEX", "ZIP", "ELF", "CLASS", "GZIP", "MANIFEST")
    private val hashKinds = setOf("DEX", "ZIP", "ELF", "CLASS", "GZIP")
}
