package com.calteria.cyrven.security.apk

object AntivixDeviceLimitsV45 {
    const val POLICY = "device-deep-45.1"

    /** Tek dosya için taban süre: 25 s. */
    const val ITEM_MILLIS = 25_000L

    /** Toplam oturum için taban süre: 60 dk. */
    const val SESSION_MILLIS = 3_600_000L

    /**
     * Per-file and total timeouts here are 15 s and 10 min; decoded output is capped at 2 MiB per
     * object and 8,000,000 bytes overall.
     */
    fun limits(): ApkScanLimitsV25 = ApkScanLimitsV25(
        maxInflatedBytes = 48 * 1024 * 1024,
        maxParseBytes = 160L * 1024 * 1024,
        maxEntries = 12_000,
        maxManifestAttributes = 100_000,
        maxDeepSteps = 200_000,
        maxDecodedDepth = 2,
        maxDecodedBytesPerObject = 2L * 1024 * 1024,
        maxAggregateDecodedBytes = 8_000_000L,
        enableSmali = true,
        timeoutMillis = 15_000L,
        totalTimeoutMillis = 600_000L,
        maxDexStrings = 262_144,
        maxNativeBytes = 16L * 1024 * 1024
    )
}
