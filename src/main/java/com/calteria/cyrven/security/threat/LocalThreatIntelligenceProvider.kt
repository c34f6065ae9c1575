/*
 * Answers hash lookups without any indicator data, so every result carries an UNKNOWN verdict,
 * NONE confidence and source LOCAL.
 */
package com.calteria.cyrven.security.threat

class LocalThreatIntelligenceProvider : ThreatIntelligenceProvider {

    override suspend fun checkHash(
        sha256: String
    ): ThreatIntelligenceResult {
        // Empty or whitespace-only input counts as missing and yields status ERROR instead of
        // CHECKED.
        if (sha256.isBlank()) {
            return ThreatIntelligenceResult(
                status = ThreatIntelligenceStatus.ERROR,
                verdict = ThreatVerdict.UNKNOWN,
                confidence = ThreatConfidence.NONE,
                source = "LOCAL",
                summary = "SHA-256 değeri bulunamadığı için threat intelligence kontrolü yapılamadı."
            )
        }
        // Any non-blank value, even a malformed one, is reported CHECKED with an empty
        // matched-indicator list.
        return ThreatIntelligenceResult(
            status = ThreatIntelligenceStatus.CHECKED,
            verdict = ThreatVerdict.UNKNOWN,
            confidence = ThreatConfidence.NONE,
            source = "LOCAL",
            summary = "Yerel threat intelligence provider henüz harici indicator veritabanına bağlı değil."
        )
    }
}
