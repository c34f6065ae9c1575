/*
 * Wraps a provider so hash checks return a result instead of throwing; the SHA-256 value is passed
 * on unchanged.
 */
package com.calteria.cyrven.security.threat

class ThreatIntelligenceService(
    private val provider: ThreatIntelligenceProvider
) {

    suspend fun checkSha256(
        sha256: String
    ): ThreatIntelligenceResult {
        return try {
            provider.checkHash(sha256)
        } catch (
            exception: Exception
        ) {
            // A thrown exception becomes an ERROR result with source SERVICE, using the exception
            // message as summary when it is not null.
            ThreatIntelligenceResult(
                status = ThreatIntelligenceStatus.ERROR,
                verdict = ThreatVerdict.UNKNOWN,
                confidence = ThreatConfidence.NONE,
                source = "SERVICE",
                summary = exception.message
                    ?: "Threat intelligence kontrolü sırasında hata oluştu."
            )
        }
    }
}
