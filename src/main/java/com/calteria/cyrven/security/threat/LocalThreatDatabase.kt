/*
 * Keeps the in-process signature list: the built-in seed plus a replaceable set of extra
 * signatures, merged, filtered and deduplicated into a cached snapshot on first use. Replacing or
 * clearing the extras drops the cache and increments a counter that version() exposes.
 */
package com.calteria.cyrven.security.threat

internal object LocalThreatDatabase {
    const val DATABASE_VERSION = "2026.09.20.1"
    const val DATABASE_SOURCE = "Antivix Built-in Threat Intelligence"

    @Volatile
    private var cachedSnapshot: List<ThreatSignature>? = null
    @Volatile
    private var databaseVersion: Long = 0L
    @Volatile
    private var additionalSignatures: List<ThreatSignature> = emptyList()

    fun snapshot(): List<ThreatSignature> {
        // Lock-free fast path; the locked block checks the cache again, so concurrent first calls
        // build it once.
        cachedSnapshot?.let { return it }
        synchronized(this) {
            return cachedSnapshot ?: (BuiltinThreatSeed.signatures + additionalSignatures)
                .filter { signature -> signature.threatName.isNotBlank() }
                .distinctBy { signature ->
                    listOf(
                        signature.signatureId,
                        signature.threatName,
                        signature.sha256.sorted().joinToString(","),
                        signature.certificateSha256.sorted().joinToString(","),
                        signature.knownPackageNames.sorted().joinToString(",")
                    ).joinToString("|")
                }
                .also { cachedSnapshot = it }
        }
    }

    fun version(): Long = databaseVersion

    fun signatureCount(): Int = snapshot().size

    fun replaceAdditionalSignatures(signatures: List<ThreatSignature>) {
        additionalSignatures = signatures.filter { signature -> signature.threatName.isNotBlank() }
        synchronized(this) {
            cachedSnapshot = null
            databaseVersion += 1L
        }
    }

    fun clearAdditionalSignatures() {
        additionalSignatures = emptyList()
        synchronized(this) {
            cachedSnapshot = null
            databaseVersion += 1L
        }
    }
}
