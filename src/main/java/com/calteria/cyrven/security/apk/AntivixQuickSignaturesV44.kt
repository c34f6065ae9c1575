/*
 * Indexes the SHA-256 hashes and signing-certificate digests of malicious threat signatures, then
 * checks an app's APK part hashes and verified certificates against them. A full hash match gives
 * a complete malicious verdict at once. Otherwise a certificate match only marks the result
 * suspicious, and the result is complete only when every supplied certificate is a valid digest.
 * inspectInstalled keeps inspect's verdict only if all snapshot sources are unchanged, the
 * identity check passes and the part count is as expected.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.ThreatSignature
import java.util.Locale

/**
 * Quick signature scanner that matches APK hashes and signing certificates
 * against known malicious signatures.
 */
class AntivixQuickSignaturesV44(signatures: List<ThreatSignature>) {
    /**
     * Keyed by normalized 64-character lowercase hex digests; when several malicious signatures
     * list the same digest, putIfAbsent keeps the first one in list order.
     */
    private val hashes = HashMap<String, ThreatSignature>()
    private val certificates = HashMap<String, ThreatSignature>()

    init {
        // Non-malicious signatures are skipped, and digests that fail normalize are dropped
        // without notice.
        signatures.forEach { signature ->
            if (!signature.malicious) return@forEach
            signature.sha256.mapNotNull(::normalize).forEach { hash ->
                hashes.putIfAbsent(hash, signature)
            }
            signature.certificateSha256.mapNotNull(::normalize).forEach { certificate ->
                certificates.putIfAbsent(certificate, signature)
            }
        }
    }

    internal fun inspectInstalled(
        inputs: List<AntivixSnapshotV39>,
        expectedParts: Int,
        verifiedCertificates: List<String>,
        keepGoing: () -> Boolean,
        identityMatches: () -> Boolean,
    ): AntivixQuickOutcomeV44 {
        val primaryHashes = inputs.map { it.sha256 }
        val analysis = inspect(primaryHashes, verifiedCertificates, keepGoing)
        // all stops at the first changed source, and && skips identityMatches when any source
        // changed.
        val trusted = inputs.all { it.sourceUnchanged(keepGoing) } && identityMatches()
        AntivixDeviceHashV39.check(keepGoing)
        return if (trusted && inputs.size == expectedParts) {
            AntivixQuickOutcomeV44(analysis, true)
        } else {
            // A failed check, or a part count different from expectedParts (for example 2 parts
            // when 3 are expected), replaces even a malicious verdict with an incomplete result
            // flagged false.
            AntivixQuickOutcomeV44(
                DeviceAnalysisV39(
                    complete = false,
                    limitations = listOf("Uygulamanın içeriği veya kimliği doğrulanamadı. Yeniden kontrol et."),
                    inputHashes = primaryHashes,
                    inspection = INSPECTION,
                ),
                false,
            )
        }
    }

    fun inspect(
        inputHashes: List<String>,
        verifiedCertificates: List<String>,
        keepGoing: () -> Boolean,
    ): DeviceAnalysisV39 {
        AntivixDeviceHashV39.check(keepGoing)
        // Callers must pass at least one hash, each already in normalized form, or an
        // IllegalArgumentException is thrown.
        require(inputHashes.isNotEmpty() && inputHashes.all { normalize(it) == it })
        inputHashes.forEachIndexed { index, hash ->
            AntivixDeviceHashV39.check(keepGoing)
            // The first matching part ends the scan; index 0 is reported as the main APK and later
            // parts by their index.
            hashes[hash]?.let {
                return DeviceAnalysisV39(
                    complete = true,
                    malicious = true,
                    reasons = listOf("Uygulamanın APK içeriği, bilinen bir zararlı yazılım kaydıyla tam eşleşiyor."),
                    evidence = listOf(
                        "Tehdit: ${it.threatName}",
                        "Tam APK SHA-256: $hash",
                        "Eşleşen parça: ${if (index == 0) "Ana APK" else "APK parçası $index"}",
                        "Kayıt: ${it.signatureId}",
                    ) + listOfNotNull(it.source, it.sourceUrl),
                    inputHashes = inputHashes,
                    inspection = INSPECTION,
                )
            }
        }
        val normalizedCertificates = verifiedCertificates.mapNotNull(::normalize)
        // With two certificates of which one is malformed, the sizes 1 and 2 differ, so the result
        // is incomplete even though the valid certificate is still looked up.
        val certificatesAvailable =
            normalizedCertificates.isNotEmpty() && normalizedCertificates.size == verifiedCertificates.size
        val certificate = normalizedCertificates.asSequence().mapNotNull(certificates::get).firstOrNull()
        return DeviceAnalysisV39(
            complete = certificatesAvailable,
            suspicious = certificate != null,
            reasons = if (certificate == null) {
                emptyList()
            } else {
                listOf("Uygulamanın imzalayan sertifikası, zararlı yazılım kayıtlarıyla ilişkili. Derin taramayla incele.")
            },
            evidence = if (certificate == null) {
                emptyList()
            } else {
                listOf(
                    "İlişkili kayıt: ${certificate.threatName}",
                    "Kayıt: ${certificate.signatureId}",
                    "İmzalayan bilgisi Android tarafından doğrulandı. Sertifika ilişkisi tek başına bu uygulamanın zararlı olduğunu kanıtlamaz.",
                )
            },
            limitations = if (!certificatesAvailable) {
                listOf("Android uygulamanın imzalayan bilgisini sağlamadı.")
            } else {
                emptyList()
            },
            inputHashes = inputHashes,
            inspection = INSPECTION,
        )
    }

    private fun normalize(value: String): String? {
        // Colon- or space-separated and uppercase forms are accepted, so 32 byte pairs such as
        // "AB:CD:..." become 64 lowercase hex characters; any other length or character gives
        // null.
        val text = value.trim().replace(":", "").replace(" ", "").lowercase(Locale.ROOT)
        return text.takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' } }
    }

    companion object {
        const val INSPECTION = "QUICK_SIGNATURES_V44"
    }
}
