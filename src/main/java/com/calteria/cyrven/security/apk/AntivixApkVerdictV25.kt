/*
 * Turns a deep static scan result into a local threat verdict in three tiers. A direct hash match
 * against a malicious record in the local database gives a malicious result with score 100.
 * Otherwise behaviorDetectionV28 may give a malicious result with score 95. Otherwise the result
 * is not malicious, but it can be suspicious because of critical rules or a flagged certificate.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.DetectionConfidence
import com.calteria.cyrven.security.threat.LocalThreatDatabase
import com.calteria.cyrven.security.threat.LocalThreatDetectionResult

object AntivixApkVerdictV25 {
    /**
     * Decides whether an APK is known to be malicious, using local threat signatures
     * and the results of the deep static scan.
     */
    fun detect(
        @Suppress("UNUSED_PARAMETER") packageName: String,
        apkSha256: String?,
        @Suppress("UNUSED_PARAMETER") signingCertificateSha256: List<String>,
        @Suppress("UNUSED_PARAMETER") requestedPermissions: List<String> = emptyList(),
        @Suppress("UNUSED_PARAMETER") staticSignals: List<String> = emptyList(),
        @Suppress("UNUSED_PARAMETER") installerPackageName: String? = null,
        @Suppress("UNUSED_PARAMETER") isSystemApp: Boolean = false,
        @Suppress("UNUSED_PARAMETER") isDebuggable: Boolean = false,
        @Suppress("UNUSED_PARAMETER") targetSdk: Int = 0,
        deep: ApkDeepStaticScanResult
    ): LocalThreatDetectionResult {
        // The scan's payload hash is used only when it equals the caller's apkSha256, compared
        // after trimming and ignoring case; if it does not, payloadHash is null and the later hash
        // and certificate checks find nothing.
        val payloadHash = deep.payloadSha256
            ?.let(::normalizeHash)
            ?.takeIf {
                apkSha256?.trim().equals(it, ignoreCase = true)
            }
        // Embedded code hashes join the set only next to a confirmed payload hash, so an
        // unconfirmed scan leaves the set empty and no direct match is possible.
        val knownHashes = buildSet {
            if (payloadHash != null) {
                add(payloadHash)
                deep.embeddedCodeSha256.forEach(::add)
            }
        }
        val iocs = LocalThreatDatabase.snapshot()
        // Takes the first malicious record, in snapshot order, whose normalized hashes contain a
        // known hash, and keeps that hash for the evidence.
        val directHashMatch = iocs.firstNotNullOfOrNull { ioc ->
            if (!ioc.malicious) return@firstNotNullOfOrNull null
            ioc.sha256.mapNotNull(::normalizeHash).firstOrNull { it in knownHashes }?.let { ioc to it }
        }
        if (directHashMatch != null) {
            val (ioc, matchedHash) = directHashMatch
            return LocalThreatDetectionResult(
                malicious = true,
                suspicious = false,
                confidence = DetectionConfidence.HIGH,
                riskScore = 100,
                evidence = buildList {
                    add("Tehdit: ${ioc.threatName}.")
                    add("Bilinen zararlı içerikle tam SHA-256 eşleşmesi doğruland.".replace("doğruland", "doğrulandı"))
                    val matchedArtifact = deep.embeddedArtifacts.firstOrNull { it.sha256 == matchedHash }
                    // A match on payloadHash means the whole file matched; otherwise the artifact
                    // with that hash is named, with a generic label used when none is found.
                    add(if (matchedHash == payloadHash) "Eşleşen içerik: APK dosyasının tamamı." else "Eşleşen içerik: ${matchedArtifact?.path ?: "Gömülü kod"}." )
                    add("SHA-256: $matchedHash")
                    add("İmza kaydı: ${ioc.signatureId}")
                    ioc.source?.takeIf { it.isNotBlank() }?.let { add("Kaynak: $it") }
                    ioc.sourceUrl?.takeIf { it.isNotBlank() }?.let { add("Kaynak kaydı: $it") }
                }
            )
        }
        behaviorDetectionV28(apkSha256, deep)?.let { return it }
        // Certificates count only with a confirmed payload and a status starting with VERIFIED_;
        // otherwise the set is empty and no certificate record can match.
        val trustedCertificates = if (payloadHash != null && deep.signatureStatus.startsWith("VERIFIED_")) {
            deep.signingCertificateSha256.toSet()
        } else emptySet()
        val maliciousCertificateMatch = iocs.firstOrNull { ioc ->
            ioc.malicious && ioc.certificateSha256.mapNotNull(::normalizeHash).any { it in trustedCertificates }
        }
        // Rules scored 80 or more raise suspicion, while those scored 70 or more are listed as
        // evidence, so a rule scored 75 is shown but is not enough on its own.
        val criticalRules = deep.rules.filter { it.score >= 80 }
        val suspicious = payloadHash != null && (criticalRules.isNotEmpty() || maliciousCertificateMatch != null)
        // The risk score is 0 without a confirmed payload; otherwise it is the static score raised
        // to at least 85 by a certificate match, e.g. 40 gives 85 and 90 stays 90. Evidence is
        // deduplicated and capped at ten lines.
        return LocalThreatDetectionResult(
            malicious = false,
            suspicious = suspicious,
            confidence = if (suspicious) DetectionConfidence.MEDIUM else DetectionConfidence.LOW,
            riskScore = if (payloadHash == null) 0 else maxOf(deep.staticRiskScore, if (maliciousCertificateMatch != null) 85 else 0),
            evidence = buildList {
                if (maliciousCertificateMatch != null) add("İmzalayan sertifikasının zararlı kayıtlarla ilişkisi var; bu tek başına APK'nın zararlı olduğunu kanıtlamaz.")
                if (payloadHash != null) addAll(deep.rules.filter { it.score >= 70 }.map { "${it.title}: ${it.explanation}" })
            }.distinct().take(10)
        )
    }

    /**
     * Statik davranış kanıtları için deterministik koruma dalı.
     * Tam SHA-256 eşleşmesi, geçerli tarama kapsamı ve statik delil gerektirir.
     * Sonuç tehdit olarak raporlanabilir.
     */
    fun behaviorDetectionV28(
        apkSha256: String?,
        deep: ApkDeepStaticScanResult
    ): LocalThreatDetectionResult? {
        val payloadHash = deep.payloadSha256?.let(::normalizeHash) ?: return null
        val requestHash = apkSha256?.let(::normalizeHash)
        // A scan that succeeded fully is complete; one that stopped early or reported an error
        // still counts when behaviorProofScopeCompleteV29 is true.
        val scopeComplete = if (deep.scanned && deep.errorMessage == null) true else deep.behaviorProofScopeCompleteV29
        // A null or malformed apkSha256 normalizes to null, which never equals the non-null
        // payload hash.
        if (requestHash != payloadHash || !scopeComplete || deep.behaviorProofsV27.isEmpty()) return null
        val primary = deep.behaviorProofsV27.first()
        return LocalThreatDetectionResult(
            malicious = true,
            suspicious = false,
            confidence = DetectionConfidence.HIGH,
            riskScore = 95,
            evidence = buildList {
                add("${primary.title}.")
                add(primary.reason)
                add("Karar yöntemi: statik kod örüntüsü; uygulama çalıştırılmadı.")
                add("APK SHA-256: $payloadHash")
                add("Tarama motoru: Antivix ${deep.engineVersion}")
                // scanned false means the verdict relied on the scope flag, so the partial
                // coverage is stated.
                if (!deep.scanned) add("Zararlı örüntünün kod kapsamı tamamlandı; diğer APK bölümlerinin bir kısmı incelenemedi.")
                deep.behaviorProofsV27.forEach { proof ->
                    add("Kural: ${proof.id}")
                    proof.evidence.take(8).forEach(::add)
                }
                add("Bu bulgular kod ilişkilerini gösterir; çalışma anındaki kullanıcı izni veya davranış bütünüyle doğrulanmadı.")
            }
        )
    }

    /**
     * Removes surrounding whitespace and inner colons and spaces, then lowercases; anything other
     * than exactly 64 hex characters, such as a 40-character hash, returns null.
     */
    private fun normalizeHash(value: String): String? {
        val clean = value.trim().replace(":", "").replace(" ", "").lowercase()
        return clean.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }
}
