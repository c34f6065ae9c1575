/*
 * Immutable snapshot of one finished home scan: item counts, per-category stats, findings and
 * optional precomputed totals. The three count getters use a precomputed total when it is zero or
 * more; otherwise they count findings of that kind each time they are read.
 */
package com.calteria.cyrven.security.homescan

data class HomeDeepScanResult(
    val score: Int,
    val durationMillis: Long,
    val totalItems: Int,
    val scannedItems: Int,
    val inaccessibleItems: Int,
    val appStats: HomeScanCategoryStats,
    val fileStats: HomeScanCategoryStats,
    val apkStats: HomeScanCategoryStats,
    val documentStats: HomeScanCategoryStats,
    val mediaStats: HomeScanCategoryStats,
    val visibleRunningProcesses: Int,
    val findings: List<HomeScanFinding>,
    val coverageV39: DeviceCoverageV39 = DeviceCoverageV39(),
    val checksV39: List<DeviceCheckV39> = emptyList(),
    val scanIdV39: String = "",
    val generatedAtV39: Long = 0L,
    /**
     * Hazır tam sayımlar. -1 = kullanılmamış → getter'lar
     * findings.count'a düşer.
     */
    val maliciousTotalV39: Int = -1,
    val suspiciousTotalV39: Int = -1,
    val warningTotalV39: Int = -1,
    /**
     * Taranan modun etiketi; varsayılan DEEP.
     */
    val scanModeV44: HomeScanModeV44 = HomeScanModeV44.DEEP,
    val needsRescanV46: Boolean = false,
    val continuationPendingV54: Boolean = false,
    val resolvedIdsV54: Set<String> = emptySet()
) {
    /**
     * Any negative total falls back to counting, not only -1. A total of 0 reports 0 even if the
     * findings hold MALICIOUS entries, so a supplied total always overrides the list.
     */
    val maliciousCount: Int
        get() = if (maliciousTotalV39 >= 0) maliciousTotalV39
        else findings.count { it.kind == HomeFindingKind.MALICIOUS }

    val suspiciousCount: Int
        get() = if (suspiciousTotalV39 >= 0) suspiciousTotalV39
        else findings.count { it.kind == HomeFindingKind.SUSPICIOUS }

    val warningCount: Int
        get() = if (warningTotalV39 >= 0) warningTotalV39
        else findings.count { it.kind == HomeFindingKind.WARNING }
}
