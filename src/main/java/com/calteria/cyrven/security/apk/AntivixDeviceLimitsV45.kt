package com.calteria.cyrven.security.apk

object AntivixDeviceLimitsV45 {
    const val POLICY = "device-deep-45.1"

    /** Tek dosya için taban süre: 25 s. */
    const val ITEM_MILLIS = 25_000L

    /** Toplam oturum için taban süre: 60 dk. */
    const val SESSION_MILLIS = 3_600_000L

    /**
     * Per-file work time here is 15 s; archives nest at most 2 levels deep.
     */
    fun limits(): ApkScanLimitsV25 = ApkScanLimitsV25(
        maxApkBytes = 160L * 1024 * 1024,
        maxExpandedBytes = 48L * 1024 * 1024,
        maxEntries = 12_000,
        maxNestedDepth = 2,
        maxInstructions = 200_000,
        deviceDeepV45 = true,
        maxWorkMillisV45 = 15_000L
    )
}
