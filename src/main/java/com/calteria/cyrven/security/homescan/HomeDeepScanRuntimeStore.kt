/*
 * Persists a home deep scan's running flag, start time, progress counters and error message in
 * private shared preferences, and rebuilds them as a HomeDeepScanRuntimeSnapshot. A scan calls
 * beginScan, then saveProgress repeatedly, then one of markCompleted, markStopped or markFailed,
 * while snapshot may be read at any time. Every write uses apply, which updates the in-memory copy
 * at once and commits to disk in the background.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context

class HomeDeepScanRuntimeStore(
    context: Context,
) {

    private val preferences = context.getSharedPreferences(
        "antivix_home_deep_scan_runtime",
        Context.MODE_PRIVATE,
    )

    /**
     * Old progress keys are left in place, so a snapshot taken before the first saveProgress still
     * shows the previous scan's phase and counts.
     */
    fun beginScan() {
        preferences.edit()
            .putBoolean(KEY_RUNNING, true)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis())
            .remove(KEY_ERROR)
            .apply()
    }

    /**
     * This write sets running back to true, so a progress write that lands after a mark call shows
     * the scan as running again; progress writes must stop before the scan is marked ended.
     */
    fun saveProgress(progress: HomeScanProgress) {
        preferences.edit()
            .putBoolean(KEY_RUNNING, true)
            .putString(KEY_PHASE, progress.phase.name)
            .putFloat(KEY_PERCENT, progress.percent)
            .putInt(KEY_COMPLETED, progress.completedItems)
            .putInt(KEY_TOTAL, progress.totalItems)
            .putString(KEY_CURRENT_ITEM, progress.currentItem)
            .putString(KEY_CURRENT_DETAIL, progress.currentDetail)
            .putInt(KEY_SCANNED, progress.scannedCount)
            .putInt(KEY_SUSPICIOUS, progress.suspiciousCount)
            .putInt(KEY_MALICIOUS, progress.maliciousCount)
            .putInt(KEY_WARNINGS, progress.warningCount)
            .apply()
    }

    /**
     * Clearing the error makes a completed scan report a null errorMessage.
     */
    fun markCompleted() {
        preferences.edit()
            .putBoolean(KEY_RUNNING, false)
            .remove(KEY_ERROR)
            .apply()
    }

    fun markStopped(message: String) {
        preferences.edit()
            .putBoolean(KEY_RUNNING, false)
            .putString(KEY_ERROR, message)
            .apply()
    }

    /**
     * This writes exactly what markStopped writes, so a snapshot can tell a stop from a failure
     * only by the message text.
     */
    fun markFailed(message: String) {
        preferences.edit()
            .putBoolean(KEY_RUNNING, false)
            .putString(KEY_ERROR, message)
            .apply()
    }

    /**
     * Missing keys fall back to PREPARING, zero counts, empty strings, startedAt 0 and running
     * false, so a store that was never written reads as an idle, empty scan.
     */
    fun snapshot(): HomeDeepScanRuntimeSnapshot {
        val progress = HomeScanProgress(
            phase = runCatching {
                // valueOf throws when the stored name matches no constant, and runCatching turns
                // that into PREPARING.
                HomeScanPhase.valueOf(
                    preferences.getString(KEY_PHASE, HomeScanPhase.PREPARING.name)
                        ?: HomeScanPhase.PREPARING.name,
                )
            }.getOrDefault(HomeScanPhase.PREPARING),
            percent = preferences.getFloat(KEY_PERCENT, 0f),
            completedItems = preferences.getInt(KEY_COMPLETED, 0),
            totalItems = preferences.getInt(KEY_TOTAL, 0),
            currentItem = preferences.getString(KEY_CURRENT_ITEM, "").orEmpty(),
            currentDetail = preferences.getString(KEY_CURRENT_DETAIL, "").orEmpty(),
            scannedCount = preferences.getInt(KEY_SCANNED, 0),
            suspiciousCount = preferences.getInt(KEY_SUSPICIOUS, 0),
            maliciousCount = preferences.getInt(KEY_MALICIOUS, 0),
            warningCount = preferences.getInt(KEY_WARNINGS, 0),
        )

        return HomeDeepScanRuntimeSnapshot(
            running = preferences.getBoolean(KEY_RUNNING, false),
            startedAt = preferences.getLong(KEY_STARTED_AT, 0L),
            progress = progress,
            errorMessage = preferences.getString(KEY_ERROR, null),
        )
    }

    /**
     * These names are the stored schema, and renaming one makes values already saved read back as
     * defaults.
     */
    companion object {
        private const val KEY_RUNNING = "running"
        private const val KEY_STARTED_AT = "started_at"
        private const val KEY_PHASE = "phase"
        private const val KEY_PERCENT = "percent"
        private const val KEY_COMPLETED = "completed"
        private const val KEY_TOTAL = "total"
        private const val KEY_CURRENT_ITEM = "current_item"
        private const val KEY_CURRENT_DETAIL = "current_detail"
        private const val KEY_SCANNED = "scanned"
        private const val KEY_SUSPICIOUS = "suspicious"
        private const val KEY_MALICIOUS = "malicious"
        private const val KEY_WARNINGS = "warnings"
        private const val KEY_ERROR = "error"
    }
}
