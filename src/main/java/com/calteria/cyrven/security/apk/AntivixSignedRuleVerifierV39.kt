/*
 * Checks a signed threat-rule package and turns it into ThreatSignature entries. The payload's
 * size is checked first. The RSA key must parse from X.509 bytes and have at least 2048 bits. The
 * SHA256withRSA signature must then match the raw bytes. Only after that is the JSON parsed and
 * checked for schema 39. The package's sequence and digest are compared with the caller's last
 * accepted pair to reject rollback. The returned sequence and digest are what the caller passes in
 * as lastSequence and lastDigest on the next call.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.ThreatSignature
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

object AntivixSignedRuleVerifierV39 {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class
    )
    fun verify(payload: ByteArray, signature: ByteArray, trustedPublicKey: ByteArray,
               lastSequence: Long, lastDigest: String = ""): VerifiedThreatRulesV39 {
        // Rejects empty payloads and those over 8 MiB before any key, signature or JSON work.
        require(payload.isNotEmpty() && payload.size <= 8_388_608) { "Kural paketi boyutu geçersiz." }
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(trustedPublicKey)) as RSAPublicKey
        require(publicKey.modulus.bitLength() >= 2_048) { "Yayıncı anahtarı yeterli değil." }
        val verifier = Signature.getInstance("SHA256withRSA")
            .apply { initVerify(publicKey); update(payload) }
        // The JSON is parsed only after this point, so bytes without a valid signature never reach
        // the parser.
        require(verifier.verify(signature)) { "Kural paketi yayıncı imzasıyla doğrulanamadı." }
        val root = JSONObject(String(payload, Charsets.UTF_8))
        require(root.getInt("schema") == 39) { "Kural paketi sürümü desteklenmiyor." }
        val sequence = root.getLong("sequence")
        // The digest is taken over the exact signed bytes, encoded by hexV25.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload).hexV25()
        // With lastSequence 5, sequence 4 is rejected and 6 is accepted whatever its digest.
        // Sequence 5 passes only when its digest equals lastDigest, so the same package delivered
        // again is accepted but different content under a reused sequence is not.
        require(sequence > 0 && sequence >= lastSequence &&
            (sequence != lastSequence || digest == lastDigest)) { "Eski veya çelişen kural paketi reddedildi." }
        val rows = root.getJSONArray("signatures")
        val ids = hashSetOf<String>()
        val signatures = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val id = row.getString("id")
            val name = row.getString("name")
            // ids.add returns false for an id already seen, so a duplicate id anywhere in the
            // array fails the whole package.
            require(id.isNotBlank() && id.length <= 160 && ids.add(id)) ; require(name.isNotBlank() && name.length <= 160)
            // Hashes are trimmed and lowercased before going into a set, so entries differing only
            // in case or spacing collapse into one.
            val hashes = row.getJSONArray("sha256").let { array -> (0 until array.length()).map { array.getString(it).trim().lowercase() }.toSet() }
            require(hashes.isNotEmpty() && hashes.all { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } })
            // A missing malicious flag counts as true, and a blank source or sourceUrl becomes
            // null.
            ThreatSignature(signatureId = id, threatName = name, sha256 = hashes,
                malicious = row.optBoolean("malicious", true), source = row.optString("source").ifBlank { null },
                sourceUrl = row.optString("sourceUrl").ifBlank { null })
        }
        return VerifiedThreatRulesV39(sequence, digest, signatures)
    }
}
