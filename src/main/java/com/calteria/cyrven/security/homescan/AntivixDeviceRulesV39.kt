/*
 * Verifies signed threat-rule payloads against a public key bundled in assets, stores the accepted
 * ones, and adds their signatures to LocalThreatDatabase. install checks a new payload against the
 * sequence and digest in the record stored under the key's digest, then saves the result. load
 * later re-verifies that saved record and applies it again. Both methods are synchronized on the
 * object and share the last applied digest and database version, which let load skip repeated
 * work.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.util.Base64
import com.calteria.cyrven.security.apk.AntivixSignedRuleVerifierV39
import com.calteria.cyrven.security.apk.VerifiedThreatRulesV39
import com.calteria.cyrven.security.threat.LocalThreatDatabase
import java.io.File
import org.json.JSONObject

internal object AntivixDeviceRulesV39 {
    /**
     * Digest and database version from the last successful apply; load skips work only when both
     * still match.
     */
    private var loaded: String? = null
    private var loadedVersion = -1L

    private fun publicKey(context: Context): ByteArray =
        context.assets.open("antivix_threat_rules_public.der").use { it.readBytes() }

    @Synchronized
    fun install(context: Context, payload: File, signature: File) {
        // Payload up to 8 MiB, signature up to 8 KiB.
        require(payload.isFile && payload.length() in 1..(8L * 1024 * 1024) && signature.length() in 1..8192)
        val key = publicKey(context)
        val keyId = AntivixDevicePolicyV39.digest(Base64.encodeToString(key, Base64.NO_WRAP))
        DeviceStoreV39(context).use { store ->
            val record = store.get("rules", keyId)
            val payloadBytes = payload.readBytes()
            val signatureBytes = signature.readBytes()
            // With no stored record, sequence 0 and an empty digest are passed; if verify throws,
            // nothing below runs and the store stays unchanged.
            val verified: VerifiedThreatRulesV39 = AntivixSignedRuleVerifierV39.verify(
                payloadBytes, signatureBytes, key,
                record?.optLong("sequence") ?: 0L,
                record?.optString("digest").orEmpty()
            )
            store.put("rules", keyId, JSONObject().apply {
                put("sequence", verified.sequence)
                put("digest", verified.digest)
                put("payload", Base64.encodeToString(payloadBytes, Base64.NO_WRAP))
                put("signature", Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
            })
            LocalThreatDatabase.replaceAdditionalSignatures(verified.signatures)
            loaded = verified.digest
            // Read after the replacement so that load's comparison sees the version this apply
            // produced.
            loadedVersion = LocalThreatDatabase.version()
        }
    }

    /**
     * Re-applies the stored signed rules. Returns null when nothing needed loading or loading succeeded,
     * otherwise a user-facing warning that the built-in rules were used instead.
     */
    @Synchronized
    fun load(context: Context): String? {
        return try {
            // Without the bundled key nothing is loaded, and no warning is returned.
            if (context.assets.list("")?.contains("antivix_threat_rules_public.der") != true) return null
            val key = publicKey(context)
            val keyId = AntivixDevicePolicyV39.digest(Base64.encodeToString(key, Base64.NO_WRAP))
            DeviceStoreV39(context).use { store ->
                val record = store.get("rules", keyId) ?: return null
                if (loaded == record.getString("digest") && loadedVersion == LocalThreatDatabase.version()) return null
                // Stored with NO_WRAP; decoding with DEFAULT reads it back.
                val payload = Base64.decode(record.getString("payload"), Base64.DEFAULT)
                val signature = Base64.decode(record.getString("signature"), Base64.DEFAULT)
                val verified = AntivixSignedRuleVerifierV39.verify(
                    payload, signature, key, record.getLong("sequence"), record.getString("digest")
                )
                LocalThreatDatabase.replaceAdditionalSignatures(verified.signatures)
                loaded = verified.digest
                loadedVersion = LocalThreatDatabase.version()
                null
            }
        } catch (_: Exception) {
            "Ek tehdit kuralları doğrulanamadı; gömülü kurallarla inceleme yapıldı."
        }
    }
}
