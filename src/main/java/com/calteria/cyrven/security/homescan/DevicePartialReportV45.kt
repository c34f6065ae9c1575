/*
 * Collects per-item outcomes while a deep scan runs, so an interrupted scan can still report what
 * it finished. Each `record` call bumps counters, per-kind category stats and a capped finding
 * list. `snapshot` folds these into a HomeDeepScanResult marked incomplete, computes pending items
 * from the expected total, and appends an unfinished-scan warning. All state is plain mutable
 * fields without synchronization.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.DeviceAnalysisV39

/** Accumulates partial scan results and builds a report snapshot from them. */
class DevicePartialReportV45(
    private val scanId: String,
    private val started: Long,
    private val mode: HomeScanModeV44
) {
    /**
     * Counts every recorded item, complete or not; `snapshot` subtracts it from `total` to get the
     * pending count.
     */
    var done = 0
        private set
    var malicious = 0
        private set
    var suspicious = 0
        private set
    /**
     * Insertion-ordered, so kinds are summed in the order they were first recorded.
     */
    private val categories = linkedMapOf<String, HomeScanCategoryStats>()
    private val findings = mutableListOf<HomeScanFinding>()

    fun record(kind: String, a: DeviceAnalysisV39, fs: List<HomeScanFinding>) {
        done++
        when {
            // An analysis flagged both malicious and suspicious counts only as malicious, here and
            // in the category stats.
            a.malicious -> malicious++
            a.suspicious -> suspicious++
        }
        // Incomplete analyses add to warnings instead of scanned, so scanned plus warnings for a
        // kind equals the records of that kind.
        categories[kind] = (categories[kind] ?: HomeScanCategoryStats()).let { it.copy(
            scanned = it.scanned + if (a.complete) 1 else 0,
            warnings = it.warnings + if (a.complete) 0 else 1,
            suspicious = it.suspicious + if (a.suspicious && !a.malicious) 1 else 0,
            malicious = it.malicious + if (a.malicious) 1 else 0) }
        // Keeps at most 128 findings in total: with 126 stored and 5 new, only the first 2 are
        // added, and once full, nothing more is.
        findings += fs.take((128 - findings.size).coerceAtLeast(0))
    }

    /**
     * Kinds with no stats are skipped, so when nothing matches the result is the default stats.
     */
    private fun stats(vararg kinds: String): HomeScanCategoryStats =
        kinds.mapNotNull { categories[it] }.fold(HomeScanCategoryStats()) { a, b ->
            a.copy(scanned=a.scanned+b.scanned, suspicious=a.suspicious+b.suspicious,
                malicious=a.malicious+b.malicious, warnings=a.warnings+b.warnings)
        }

    fun snapshot(total: Int, base: DeviceCoverageV39, now: Long = System.currentTimeMillis()): HomeDeepScanResult {
        val cs = stats(*categories.keys.toTypedArray())
        // Pending is clamped at zero, so a total of 10 with 12 recorded gives 0.
        val coverage = base.copy(partialItems=cs.warnings, deviceChecksComplete=false,
            pendingItemsV45=(total-done).coerceAtLeast(0))
        val warning = HomeScanFinding("v45:unfinished", "Tarama tamamlanmadı",
            coverage.stopReasonV45.ifBlank { "Tamamlanan sonuçlar korundu. Kalan öğeler için yeniden tara." },
            HomeFindingKind.WARNING, HomeFindingTarget.FILE)
        val score = AntivixDevicePolicyV39.score(malicious, suspicious, 1)
        // Elapsed time is clamped at zero if the clock moved back. The app bucket holds only APP,
        // the other bucket holds every other recorded kind, and PDF and OLE are merged into one.
        return HomeDeepScanResult(score, (now - started).coerceAtLeast(0L), total, cs.scanned,
            base.inaccessibleDirectories, stats("APP"), stats(*categories.keys.filter{it!="APP"}.toTypedArray()),
            stats("APK"), stats("PDF", "OLE"), HomeScanCategoryStats(), 0, findings + warning,
            coverage, emptyList(), scanId, now, malicious, suspicious, 1, mode, false, DeviceContinuationV54.shouldAsk(coverage))
    }
}
