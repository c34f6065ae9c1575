package com.calteria.cyrven.security.apk

object AntivixDeviceLimitsV45 {
    const val POLICY = "device-deep-45.1"

    /** Tek dosya için taban süre: 25 s. */
    const val ITEM_MILLIS = 25_000L

    /** Toplam oturum için taban süre: 60 dk. */
    const val SESSION_MILLIS = 3_600_000L

    /**
     * Device-deep mode: up to 15 s of work per item, 160 MiB per APK, 48 MiB of expanded code and
     * 16 MiB per code part, 200,000 call edges; name tables hold at most 262,144 names and
     * 8,000,000 bytes.
     */
    fun limits(): ApkScanLimitsV25 = ApkScanLimitsV25(
        maxExpandedBytes = 48L * 1024 * 1024,
        maxApkBytes = 160L * 1024 * 1024,
        maxEntries = 12_000,
        maxEdgesV45 = 200_000,
        maxNestedDepth = 2,
        maxNameBytesV45 = 8_000_000L,
        deviceDeepV45 = true,
        maxWorkMillisV45 = 15_000L,
        maxNamesV45 = 262_144,
        maxCodeBytes = 16 * 1024 * 1024
    )
}
