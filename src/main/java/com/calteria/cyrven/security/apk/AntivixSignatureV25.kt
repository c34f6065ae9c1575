/*
 * Verifies an APK's signature by finding the signing block that sits just before the ZIP central
 * directory and using the v3.1, v3 or v2 block that fits the platform SDK; when none applies, it
 * falls back to the v1 JAR signature through JarFile. verifyApk splits the block into id/value
 * pairs and hands the chosen one to signers. signers checks each signer's certificate,
 * cryptographic signature, signed attributes and the chunked content digest from contentDigest,
 * and rotation checks key lineage. Problems are raised as ScanProblemV25 and turned into a
 * SignatureResultV25 status by verify. The shared ScanBudgetV25 is checked inside the parsing and
 * reading loops, so a long scan can be cut off.
 */
package com.calteria.cyrven.security.apk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Locale
import java.util.jar.JarFile
import java.util.jar.Manifest
import java.util.zip.CRC32
import java.util.zip.ZipFile

object AntivixSignatureV25 {
    /**
     * One supported signature algorithm: its id in the signing block, the JCA signature and digest
     * names, a priority used to pick the strongest of several offered ids, and whether PSS
     * parameters must be set.
     */
    private data class Algorithm(
        val id: Int,
        val signature: String,
        val digest: String,
        val priority: Int,
        val pss: Boolean = false
    )

    /**
     * Keyed by id so signers and rotation can look up a block's algorithm id; an id that is not in
     * this map is treated as unsupported.
     */
    private val algorithms = listOf(
        Algorithm(0x0101, "RSASSA-PSS", "SHA-256", 3, true),
        Algorithm(0x0102, "RSASSA-PSS", "SHA-512", 6, true),
        Algorithm(0x0103, "SHA256withRSA", "SHA-256", 2),
        Algorithm(0x0104, "SHA512withRSA", "SHA-512", 5),
        Algorithm(0x0201, "SHA256withECDSA", "SHA-256", 3),
        Algorithm(0x0202, "SHA512withECDSA", "SHA-512", 6),
        Algorithm(0x0301, "SHA256withDSA", "SHA-256", 1)
    ).associateBy { it.id }

    /**
     * Ids of pairs in the signing block (v2, v31, v3Block) and of signed attributes
     * (strippingProtection, rotation, rotationPrevious, rotationSdk); v3Stable is the
     * strippingProtection value checked in v2 attributes. Hex literals above Int.MAX_VALUE are
     * Long in Kotlin, so toInt() keeps them comparable with the Int ids read from the data.
     */
    private const val v2 = 0x7109871a
    private const val v31 = 0x1b93ad61
    private const val v3Block = 0xf05368c0.toInt()
    private const val strippingProtection = 0xbeeff00d.toInt()
    private const val v3Stable = 3
    private const val rotation = 0x3ba06f8c
    private const val rotationPrevious = 0xc2a6b3ba.toInt()
    private const val rotationSdk = 0x559f8b02

    /**
     * Opens the file read-only and closes it on every path. Parse and rule failures carry their
     * own message as INVALID, an algorithm missing from the JCA providers becomes UNSUPPORTED, and
     * any other exception becomes a generic INVALID. platformSdk decides which signature scheme is
     * checked.
     */
    fun verify(file: File, layout: ZipLayoutV25, budget: ScanBudgetV25, platformSdk: Int = 35): SignatureResultV25 {
        return try {
            RandomAccessFile(file, "r").use { raf -> verifyApk(file, raf, layout, budget, platformSdk) }
        } catch (error: ScanProblemV25) {
            SignatureResultV25("INVALID", problem = error.message)
        } catch (_: NoSuchAlgorithmException) {
            SignatureResultV25("UNSUPPORTED", problem = "İmza algoritması bu cihazda desteklenmiyor.")
        } catch (_: Exception) {
            SignatureResultV25("INVALID", problem = "APK imzası veya dosya bütünlüğü doğrulanamadı.")
        }
    }

    private fun verifyApk(file: File, raf: RandomAccessFile, layout: ZipLayoutV25, budget: ScanBudgetV25, platformSdk: Int): SignatureResultV25 {
        // The 24-byte footer (8-byte size plus 16-byte magic) must fit before the central
        // directory; if it cannot, or the magic does not match, the APK is treated as having only
        // a JAR signature.
        if (layout.central < 24) return verifyJarSignature(file, layout, budget)
        val tail = AntivixZipV25.read(raf, layout.central - 24, 24)
        val magic = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)
        if (!tail.copyOfRange(8, 24).contentEquals(magic)) return verifyJarSignature(file, layout, budget)
        val tailBytes = BytesV25(tail)
        val blockSize = readLong64(tailBytes, 0)
        // The size counts everything after the leading 8-byte size field, so the whole block is
        // blockSize + 8 bytes. It is capped at 16 MiB and must fit before the central directory.
        if (blockSize < 24 || blockSize > 16L * 1024L * 1024L || blockSize + 8 > layout.central) {
            throw ScanProblemV25("APK imza bloğu boyutu geçersiz.")
        }
        // Example: central = 1000 and blockSize = 100 give start = 892, and 108 bytes are read;
        // the leading size must repeat 100. start is later the end of the first digested section.
        val start = layout.central - blockSize - 8
        val block = BytesV25(AntivixZipV25.read(raf, start, (blockSize + 8).toInt()))
        if (readLong64(block, 0) != blockSize) throw ScanProblemV25("APK imza bloğu uzunlukları uyuşmuyor.")
        val pairs = LinkedHashMap<Int, ByteArray>()
        var pos = 8
        // Pairs lie between the leading size and the 24-byte footer. Each pair has an 8-byte
        // length covering a 4-byte id plus its value. Example: length 20 at pos 8 puts the id at
        // 16 and 16 value bytes at 20, and the next pair starts at 36.
        while (pos < block.data.size - 24) {
            val length = readLong64(block, pos)
            // The length must at least cover the id and must not run into the footer; a repeated
            // id is rejected rather than overwritten.
            if (length < 4 || length > block.data.size - 24 - pos - 8) throw ScanProblemV25("APK imza alt bloğu geçersiz.")
            val id = block.i32(pos + 8)
            if (pairs.put(id, block.slice(pos + 12, length.toInt() - 4)) != null) throw ScanProblemV25("Yinelenen APK imza alt bloğu.")
            pos += length.toInt() + 8
        }
        // The last pair must end exactly where the footer begins, so stray trailing bytes are
        // rejected.
        if (pos != block.data.size - 24) throw ScanProblemV25("APK imza alt bloğu kesilmiş.")

        val v31Data = pairs[v31]
        val v3Data = pairs[v3Block]
        val v2Data = pairs[v2]
        // v3.1 applies from SDK 33 and needs the v3 block for older platforms. A v3.1 result of
        // NO_PLATFORM_SIGNER falls through to plain v3 handling below.
        if (v31Data != null && platformSdk >= 33) {
            if (v3Data == null) throw ScanProblemV25("v3.1 imzasının önceki anahtar bloğu bulunamadı.")
            val v31Result = signers(v31Data, true, raf, start, layout, budget, platformSdk, true)
            // Bu sürüm için v3.1 imzalayanı yoksa v3 bloğuna geçilir.
            if (v31Result.status != "NO_PLATFORM_SIGNER") {
                if (!v31Result.status.startsWith("VERIFIED_")) return v31Result
                // The v3 block is checked as if the device were one SDK below the v3.1 signer's
                // minSdk. Example: a v3.1 signer for 33 and up checks the v3 block at SDK 32.
                val previousCap = v31Result.platformMin - 1
                val previousResult = signers(v3Data, true, raf, start, layout, budget, previousCap, true)
                // The v3 block must verify. If it sets a rotation minimum SDK, that value must
                // equal the v3.1 signer's minSdk, and every v3 certificate must appear in the v3.1
                // lineage.
                if (!previousResult.status.startsWith("VERIFIED_") ||
                    previousResult.rotationMinSdk != null && previousResult.rotationMinSdk != v31Result.platformMin ||
                    previousResult.certificates.any { it !in v31Result.lineage }
                ) throw ScanProblemV25("v3.1 anahtar dönüşümü veya SDK koruması uyuşmuyor.")
                return v31Result.copy(
                    status = "VERIFIED_V31",
                    warnings = if (previousResult.rotationMinSdk == null) listOf("v3.1 içerik imzası geçerli; önceki anahtarda SDK kaldırma koruması belirtilmemiş.") else emptyList()
                )
            }
        }
        // v3 is used only from SDK 28. Passing v31Data != null lets signers accept a rotationSdk
        // attribute only when a v3.1 block is also present.
        if (v3Data != null && platformSdk >= 28) {
            val result = signers(v3Data, true, raf, start, layout, budget, platformSdk, v31Data != null)
            if (result.status == "NO_PLATFORM_SIGNER") throw ScanProblemV25("Cihaz sürümü için v3 imzalayanı bulunamadı.")
            return result
        }
        // v2 is used for any SDK when no v3 block applies; the presence of a v3 block turns off
        // the v3 stripping checks inside signers.
        if (v2Data != null) return signers(v2Data, false, raf, start, layout, budget, platformSdk, v3Data != null)
        return verifyJarSignature(file, layout, budget)
    }

    /**
     * Reads a little-endian 64-bit length from two unsigned 32-bit words, for example low 0x10 and
     * high 0 give 16. A high word above Int.MAX_VALUE is rejected, so the result is never
     * negative.
     */
    private fun readLong64(b: BytesV25, p: Int): Long {
        val high = b.u32(p + 4)
        if (high > Int.MAX_VALUE) throw ScanProblemV25("İmza uzunluğu geçersiz.")
        return b.u32(p) or (high shl 32)
    }

    /**
     * Verifies one scheme block and returns VERIFIED_V2/V3, NO_PLATFORM_SIGNER (v3 only) or an
     * early UNSUPPORTED. higherSchemePresent tells the stripping and rotation checks that a newer
     * block exists. Content digests are cached per digest name in digests, so signers sharing
     * SHA-256 hash the file once.
     */
    private fun signers(data: ByteArray, v3: Boolean, file: RandomAccessFile, start: Long, layout: ZipLayoutV25, budget: ScanBudgetV25, platformSdk: Int, higherSchemePresent: Boolean): SignatureResultV25 {
        val root = CursorV25(BytesV25(data))
        val signerList = root.lp()
        root.done()
        var signerCount = 0
        var platformSigners = 0
        var selectedMin = 0
        var rotationMinSdk: Int? = null
        val lineage = mutableListOf<String>()
        val certs = mutableListOf<String>()
        val digests = mutableMapOf<String, ByteArray>()
        while (signerList.pos < signerList.end) {
            budget.check()
            // At most 16 signers are read, whether or not their SDK range matches.
            if (++signerCount > 16) throw ScanProblemV25("Çok fazla APK imzalayanı var.")
            val signer = signerList.lp()
            val signedData = signer.lp()
            // These bytes are what the signature covers; signedData is parsed field by field
            // afterwards.
            val signedBytes = signedData.raw()
            val minSdk = if (v3) signer.int_() else 0
            val maxSdk = if (v3) signer.int_() else 0
            if (v3 && (minSdk < 0 || maxSdk < minSdk)) throw ScanProblemV25("v3 SDK aralığı geçersiz.")
            // A v3 signer whose [minSdk, maxSdk] range excludes the platform SDK is skipped
            // unverified. Example: range 28..32 is skipped at SDK 33.
            if (v3 && platformSdk !in minSdk..maxSdk) continue
            platformSigners += 1
            selectedMin = minSdk
            val signatures = sequence(signer.lp())
            val rawPublicKey = signer.lp().raw()
            signer.done()
            // Chooses the highest-priority algorithm the map knows. Ties keep the first one in
            // block order, for example 0x0101 and 0x0201 both have priority 3.
            val algorithm = signatures.keys.mapNotNull { algorithms[it] }.maxByOrNull { it.priority }
                ?: return SignatureResultV25("UNSUPPORTED", problem = "APK imza algoritması desteklenmiyor.")
            val signedDigests = sequence(signedData.lp())
            val certChain = signedData.lp()
            // Only the first certificate is used; the rest of the chain is read past but not
            // checked. Its encoded key must equal the signer's separate public key bytes.
            if (certChain.pos == certChain.end) throw ScanProblemV25("APK imzalayan sertifikası yok.")
            val certBytes = certChain.lp().raw()
            val cert = certificate(certBytes)
            while (certChain.pos < certChain.end) certChain.lp()
            if (!cert.publicKey.encoded.contentEquals(rawPublicKey)) throw ScanProblemV25("APK imza anahtarı ile sertifika uyuşmuyor.")
            val verifier = verifier(algorithm)
            verifier.initVerify(cert.publicKey)
            // The PSS salt length equals the digest size (32 or 64 bytes), and MGF1 uses the same
            // digest.
            if (algorithm.pss) verifier.setParameter(
                PSSParameterSpec(algorithm.digest, "MGF1",
                    if (algorithm.digest == "SHA-512") MGF1ParameterSpec.SHA512 else MGF1ParameterSpec.SHA256,
                    if (algorithm.digest == "SHA-512") 64 else 32, 1)
            )
            verifier.update(signedBytes)
            if (!verifier.verify(signatures.getValue(algorithm.id))) throw ScanProblemV25("APK kriptografik imzası geçersiz.")

            // For v3, the signed copy of the SDK range must match the unsigned one read above, so
            // the range cannot be edited without breaking the signature.
            if (v3 && (signedData.int_() != minSdk || signedData.int_() != maxSdk)) throw ScanProblemV25("v3 imzalı SDK aralığı uyuşmuyor.")
            val attributes = signedData.lp()
            // What remains of the signed data after the attributes may be at most 4096 bytes and
            // must be all zero.
            if (signedData.end - signedData.pos > 4096 || signedData.raw().any { it != 0.toByte() }) {
                throw ScanProblemV25("APK imzalı veri sonu desteklenmiyor.")
            }
            val seenAttributes = mutableSetOf<Int>()
            while (attributes.pos < attributes.end) {
                val attribute = attributes.lp()
                val id = attribute.int_()
                // Each attribute id may appear only once per signer.
                if (!seenAttributes.add(id)) throw ScanProblemV25("APK imza niteliği tekrarlanmış.")
                if (id == rotation) lineage += rotation(attribute, certBytes, budget)
                if (id == rotationSdk) {
                    val sdk = attribute.int_()
                    rotationMinSdk = sdk
                    attribute.done()
                    // A rotation minimum SDK at or below the platform SDK means a v3.1 block was
                    // expected; without a higher scheme present, the v3.1 block is taken as
                    // removed.
                    if (sdk <= platformSdk && !higherSchemePresent) throw ScanProblemV25("APK v3.1 imzası kaldırılmış olabilir.")
                }
                // In a v2 block, this attribute with value v3Stable on SDK 28 or later means a v3
                // block should exist; its absence is reported as stripping.
                if (!v3 && id == strippingProtection && attribute.int_() == v3Stable && platformSdk >= 28 && !higherSchemePresent) {
                    throw ScanProblemV25("APK v3 imzası kaldırılmış olabilir.")
                }
                if (id == rotationPrevious) {
                    attribute.done()
                    // When the platform SDK equals this signer's minSdk, the result is UNSUPPORTED
                    // instead of a verdict.
                    if (platformSdk == minSdk) {
                        return SignatureResultV25(
                            "UNSUPPORTED",
                            problem = "Bu SDK sınırında ön sürüm anahtar seçimi tam doğrulanamıyor."
                        )
                    }
                }
            }
            // Signatures and signed digests must list the same algorithm ids in the same order.
            if (signatures.keys.toList() != signedDigests.keys.toList()) throw ScanProblemV25("APK imza ve özet algoritmaları uyuşmuyor.")
            val contentDigest = digests.getOrPut(algorithm.digest) { contentDigest(file, start, layout, algorithm.digest, budget) }
            if (!MessageDigest.isEqual(contentDigest, signedDigests.getValue(algorithm.id))) throw ScanProblemV25("APK imzalandıktan sonra içerik değişmiş.")
            // Signers are identified by the SHA-256 hex of their first certificate; duplicates are
            // dropped at the end.
            certs += MessageDigest.getInstance("SHA-256").digest(certBytes).hexV25()
        }
        if (signerCount == 0) throw ScanProblemV25("APK imzalayanı bulunamadı.")
        if (v3 && platformSigners == 0) return SignatureResultV25("NO_PLATFORM_SIGNER")
        // Exactly one v3 signer must cover the platform SDK; platformMin reports that signer's
        // minSdk for the v3.1 checks in verifyApk.
        if (v3 && platformSigners != 1) throw ScanProblemV25("Cihaz sürümü için birden fazla v3 imzalayanı var.")
        return SignatureResultV25("VERIFIED_V${if (v3) 3 else 2}", certs.distinct(), lineage = lineage.distinct(),
            rotationMinSdk = rotationMinSdk, platformMin = selectedMin)
    }

    /**
     * Walks a key lineage whose format version must be 1. Each node's signed data holds a
     * certificate and the algorithm id used to sign it. Except for the root, each node is verified
     * with the previous node's key and the algorithm that node declared for its successor. Returns
     * the certificate SHA-256 hashes in chain order.
     */
    private fun rotation(c: CursorV25, current: ByteArray, budget: ScanBudgetV25): List<String> {
        if (c.int_() != 1) throw ScanProblemV25("Anahtar dönüşüm sürümü desteklenmiyor.")
        var previousCert: X509Certificate? = null
        var previousSignature = 0
        var previousRaw = ByteArray(0)
        val hashes = linkedSetOf<String>()
        var nodes = 0
        while (c.pos < c.end) {
            budget.check()
            // At most 64 nodes; a certificate may not appear twice.
            if (++nodes > 64) throw ScanProblemV25("Anahtar dönüşüm zinciri aşırı uzun.")
            val node = c.lp()
            val signedData = node.lp()
            val signedBytes = signedData.raw()
            val raw = signedData.lp().raw()
            val signed = signedData.int_()
            signedData.done()
            // This int is read and not used.
            node.int_()
            val nextSignature = node.int_()
            val signature = node.lp().raw()
            node.done()
            if (previousCert != null) {
                if (signed != previousSignature) throw ScanProblemV25("Anahtar dönüşüm algoritmaları uyuşmuyor.")
                val algorithm = algorithms[previousSignature] ?: throw ScanProblemV25("Anahtar dönüşüm algoritması desteklenmiyor.")
                val verifier = verifier(algorithm)
                verifier.initVerify(previousCert.publicKey)
                if (algorithm.pss) verifier.setParameter(PSSParameterSpec(algorithm.digest, "MGF1", if (algorithm.digest == "SHA-512") MGF1ParameterSpec.SHA512 else MGF1ParameterSpec.SHA256, if (algorithm.digest == "SHA-512") 64 else 32, 1))
                verifier.update(signedBytes)
                if (!verifier.verify(signature)) throw ScanProblemV25("Anahtar dönüşüm zinciri imzası geçersiz.")
            } else if (signature.isNotEmpty() || signed != 0) throw ScanProblemV25("Anahtar dönüşüm kökü geçersiz.")
            previousCert = certificate(raw)
            val sha = MessageDigest.getInstance("SHA-256").digest(raw).hexV25()
            if (!hashes.add(sha)) throw ScanProblemV25("Anahtar dönüşüm sertifikası tekrarlanmış.")
            previousSignature = nextSignature
            previousRaw = raw
        }
        // The last node's certificate must be byte-identical to the signer's own certificate, so
        // an empty lineage is rejected.
        if (nodes == 0 || !previousRaw.contentEquals(current)) {
            throw ScanProblemV25("Anahtar dönüşüm zinciri güncel imzalayanla bitmiyor.")
        }
        return hashes.toList()
    }

    /**
     * Reads id/payload items in block order into a map whose order signers relies on. Repeated ids
     * are rejected, and the count is checked before each insert.
     */
    private fun sequence(c: CursorV25): LinkedHashMap<Int, ByteArray> {
        val result = LinkedHashMap<Int, ByteArray>()
        while (c.pos < c.end) {
            val item = c.lp()
            val id = item.int_()
            val payload = item.lp().raw()
            item.done()
            if (result.size > 32 || result.put(id, payload) != null) {
                throw ScanProblemV25("APK imza algoritması yinelenmiş veya aşırı sayıda.")
            }
        }
        return result
    }

    /**
     * For PSS, the JCA names with the digest are tried first, and a NoSuchAlgorithmException from
     * that falls back to the Algorithm's own name. Callers still set PSSParameterSpec themselves.
     */
    private fun verifier(alg: Algorithm): Signature {
        return if (alg.pss) {
            try {
                Signature.getInstance(if (alg.digest == "SHA-512") "SHA512withRSA/PSS" else "SHA256withRSA/PSS")
            } catch (_: NoSuchAlgorithmException) {
                Signature.getInstance(alg.signature)
            }
        } else {
            Signature.getInstance(alg.signature)
        }
    }

    /**
     * Caps the input size before parsing, and the key size after parsing, to keep signature checks
     * bounded.
     */
    private fun certificate(data: ByteArray): X509Certificate {
        if (data.size > 65536) {
            throw ScanProblemV25("APK sertifikası inceleme boyutu sınırını aştı.")
        }
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(data)) as X509Certificate

        val key = cert.publicKey
        if (key is RSAPublicKey && key.modulus.bitLength() > 16384) {
            throw ScanProblemV25("RSA anahtarı inceleme sınırını aştı.")
        }
        if (key is DSAPublicKey) {
            val prime = key.params?.p
            if (prime != null && prime.bitLength() > 4096) {
                throw ScanProblemV25("DSA anahtarı inceleme sınırını aştı.")
            }
        }
        return cert
    }

    /**
     * Builds the chunked digest over three sections: the bytes before the signing block, the
     * central directory, and the end-of-central-directory record. Each 1 MiB chunk is hashed with
     * prefix 0xa5 and its length, and the root hashes prefix 0x5a, the chunk count, then each
     * chunk digest in order. Example: sections of 2.5 MiB and 0.2 MiB plus a 22-byte EOCD give 3 +
     * 1 + 1 = 5 chunks.
     */
    private fun contentDigest(f: RandomAccessFile, start: Long, layout: ZipLayoutV25, algorithm: String, budget: ScanBudgetV25): ByteArray {
        val chunk = 1024 * 1024
        val eocd = layout.eocdBytes.copyOf()
        var shift = 0
        // The EOCD's central-directory offset at bytes 16 to 19 is replaced with the signing
        // block's start, written little-endian. Example: start 0x12345 writes 45 23 01 00.
        while (shift < 32) {
            eocd[16 + shift / 8] = ((start ushr shift) and 255L).toByte()
            shift += 8
        }
        val sections = listOf(
            0L to start,
            layout.central to layout.eocd - layout.central
        )
        val chunks = sections.sumOf { (_, length) -> (length + chunk - 1) / chunk } +
            (eocd.size + chunk - 1) / chunk
        var completedChunks = 0L
        val root = MessageDigest.getInstance(algorithm)
        root.update(0x5a)
        // The count is written as 4 little-endian bytes, so only its low 32 bits are hashed.
        root.update(chunks.toInt().toLittleEndianBytes())
        val buffer = ByteArray(chunk)
        fun add(bytes: ByteArray, n: Int) {
            val item = MessageDigest.getInstance(algorithm)
            item.update(0xa5.toByte())
            item.update(n.toLittleEndianBytes())
            item.update(bytes, 0, n)
            root.update(item.digest())
            budget.check()
            // Progress is reported per chunk against the total computed above when a progress sink
            // is set.
            budget.progressV26?.update(++completedChunks, chunks)
        }
        sections.forEach { (offset, length) ->
            f.seek(offset)
            var left = length
            while (left > 0) {
                val n = minOf(left, chunk.toLong()).toInt()
                f.readFully(buffer, 0, n)
                add(buffer, n)
                left -= n
            }
        }
        add(eocd, eocd.size)
        return root.digest()
    }

    /**
     * Little-endian byte order, least significant byte first.
     */
    private fun Int.toLittleEndianBytes() = ByteArray(4) { index -> (this ushr (index * 8)).toByte() }

    /**
     * Takes an upper-cased name. Matches META-INF/MANIFEST.MF and signature files directly in
     * META-INF. Example: META-INF/CERT.RSA matches and META-INF/SUB/CERT.RSA does not.
     */
    private fun isSignatureEntry(upper: String): Boolean {
        if (upper == "META-INF/MANIFEST.MF") return true
        if (!upper.startsWith("META-INF/")) return false
        val name = upper.substring(9)
        if (name.contains('/')) return false
        return name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC")
    }

    /**
     * The first pass reads each signature file through ZipFile to check its size and CRC against
     * layout. The second pass opens JarFile with verification and reads every other file in full,
     * because JarFile reports an entry's code signers only after it has been read to the end.
     * Every file must have the same signer set.
     */
    private fun verifyJarSignature(file: File, layout: ZipLayoutV25, budget: ScanBudgetV25): SignatureResultV25 {
        ZipFile(file).use { zip ->
            // İmza metaverisi JarFile açılmadan önce boyut ve CRC ile denetlenir.
            val metaSeen = HashSet<String>()
            val metadataBuffer = ByteArray(65536)
            for (record in layout.records) {
                val metaName = record.name.uppercase(Locale.ROOT)
                if (!isSignatureEntry(metaName)) continue
                // Names are compared upper-cased, so names that differ only by case count as
                // duplicates.
                if (!metaSeen.add(metaName)) throw ScanProblemV25("JAR imza metaverisi yinelenmiş.")
                val metaLimit =
                    if (metaName.endsWith(".SF")) {
                        2L * 1024L * 1024L
                    } else {
                        4L * 1024L * 1024L
                    }
                if (record.size > metaLimit) {
                    throw ScanProblemV25("JAR imza metaverisi boyut sınırını aştı.")
                }
                var metaObserved = 0L
                val metaCrc = CRC32()
                zip.getInputStream(zip.getEntry(record.name)).use { input ->
                    while (true) {
                        val read = input.read(metadataBuffer)
                        if (read < 0) break
                        metaObserved += read.toLong()
                        budget.bytes(read)
                        // Stops as soon as the stream passes either the limit or the recorded
                        // size, so a mislabelled entry cannot expand unbounded.
                        if (metaObserved > metaLimit || metaObserved > record.size) {
                            throw ScanProblemV25("JAR imza metaverisi açılım sınırını aştı.")
                        }
                        metaCrc.update(metadataBuffer, 0, read)
                    }
                }
                if (metaObserved != record.size || metaCrc.value != record.crc) {
                    throw ScanProblemV25("JAR imza metaverisi CRC uyuşmuyor.")
                }
            }
        }
        return JarFile(file, true).use { jar ->
            var signers: Set<String>? = null
            var fileCount = 0
            val buffer = ByteArray(65536)
            for (record in layout.records) {
                if (record.name.endsWith("/")) continue
                val name = record.name.uppercase(Locale.ROOT)
                if (!isSignatureEntry(name)) {
                    // İmza dışı girdiler tamamen okunur; uzunluk, CRC ve imzalayanlar denetlenir.
                    val entry = jar.getJarEntry(record.name)
                        ?: throw ScanProblemV25("APK JAR girdisi okunamadı.")
                    var observed = 0L
                    val crc = CRC32()
                    jar.getInputStream(entry).use { input ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            observed += read
                            if (budget.limits.deviceDeepV45) budget.bytes(read) else budget.check()
                            if (observed > record.size || observed > budget.limits.maxExpandedBytes) {
                                throw ScanProblemV25("JAR içeriği boyut sınırını aştı.")
                            }
                            crc.update(buffer, 0, read)
                        }
                    }
                    if (observed != record.size || crc.value != record.crc) {
                        throw ScanProblemV25("JAR içerik uzunluğu veya CRC uyuşmuyor.")
                    }
                    // Any file without code signers makes the whole APK UNSIGNED.
                    val current = entry.codeSigners
                        ?: return SignatureResultV25("UNSIGNED", problem = "APK içeriğinde doğrulanmış imza bulunamadı.")
                    val currentSigners = current.map {
                        MessageDigest.getInstance("SHA-256")
                            .digest(it.signerCertPath.certificates.first().encoded).hexV25()
                    }.toSet()
                    // Signer sets are compared by certificate hash, so every file must carry
                    // exactly the same set as the first signed file.
                    if (currentSigners.isEmpty() || signers != null && currentSigners != signers) {
                        throw ScanProblemV25("APK dosyalarının imzalayanları uyuşmuyor.")
                    }
                    signers = currentSigners
                    // Records that at least one file passed; VERIFIED_V1 below needs it.
                    fileCount = 1
                    continue
                }
                if (name.endsWith(".SF")) {
                    if (record.size > 2L * 1024L * 1024L) throw ScanProblemV25("JAR imza metni aşırı büyük.")
                    val manifest = jar.getInputStream(jar.getJarEntry(record.name)).use { input ->
                        val out = ByteArrayOutputStream()
                        var observed = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            observed += read
                            budget.check()
                            if (observed > 2L * 1024L * 1024L || observed > record.size) {
                                throw ScanProblemV25("JAR imza metni boyut sınırını aştı.")
                            }
                            out.write(buffer, 0, read)
                        }
                        String(out.toByteArray(), Charsets.UTF_8)
                    }.toByteArray(Charsets.UTF_8)
                    // The .SF main attributes may name the newer schemes used at signing time; if
                    // 2 or 3 is listed while this JAR path is being used, the newer signature is
                    // taken as removed. Example: "2, 3" parses to [2, 3].
                    val android = Manifest(ByteArrayInputStream(manifest)).mainAttributes
                        .getValue("X-Android-APK-Signed")
                    if (android != null && android.split(',').mapNotNull { it.trim().toIntOrNull() }
                            .any { it == 2 || it == 3 }) throw ScanProblemV25("APK v2/v3 imzası kaldırılmış olabilir.")
                }
            }
            // Also UNSIGNED when the APK holds no files outside the signature entries.
            if (fileCount == 1 && !signers.isNullOrEmpty()) {
                SignatureResultV25("VERIFIED_V1", signers.toList())
            } else {
                SignatureResultV25("UNSIGNED", problem = "APK imzası bulunamadı.")
            }
        }
    }
}
