/*
 * Holds the current home security snapshot for the whole process and exposes it read-only as a
 * StateFlow. update and reset replace the whole snapshot, and updateDeviceV39 copies a deep-scan
 * result into it. The restore pair only toggles the restoring and error flags. The initial
 * snapshot stays marked as restoring until any call other than beginRestoreV46 clears it.
 */
package com.calteria.cyrven.security.home

import com.calteria.cyrven.security.homescan.HomeDeepScanResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HomeSecurityStore {

    private val _snapshot = MutableStateFlow(HomeSecuritySnapshot())
    val snapshot: StateFlow<HomeSecuritySnapshot> = _snapshot.asStateFlow()

    /**
     * A new snapshot resets mode, coverage, rescan, timestamp and error to their defaults; score
     * is clamped to 0..100 (130 becomes 100) and negative counts become 0.
     */
    fun update(
        score: Int,
        suspiciousCount: Int = 0,
        maliciousCount: Int = 0,
    ) {
        _snapshot.value = HomeSecuritySnapshot(
            scanned = true,
            score = score.coerceIn(0, 100),
            suspiciousCount = suspiciousCount.coerceAtLeast(0),
            maliciousCount = maliciousCount.coerceAtLeast(0),
            isRestoringV46 = false,
        )
    }

    fun reset() {
        _snapshot.value = HomeSecuritySnapshot(isRestoringV46 = false)
    }

    /**
     * The scan counts as done only if the result carries any sign of stored data, so an all-empty
     * result keeps status at NOT_SCANNED. Zero items also marks coverage incomplete, and the
     * counts are copied as given.
     */
    fun updateDeviceV39(result: HomeDeepScanResult) {
        val mayContainPersistedState = result.generatedAtV39 > 0L ||
            result.scanIdV39.isNotEmpty() ||
            result.totalItems > 0 ||
            result.checksV39.isNotEmpty() ||
            result.findings.isNotEmpty()
        _snapshot.value = _snapshot.value.copy(
            scanned = mayContainPersistedState,
            score = result.score.coerceIn(0, 100),
            suspiciousCount = result.suspiciousCount,
            maliciousCount = result.maliciousCount,
            scanModeV44 = result.scanModeV44,
            coverageIncompleteV46 = result.coverageV39.incomplete || result.totalItems == 0,
            needsRescanV46 = result.needsRescanV46,
            generatedAtV46 = result.generatedAtV39,
            isRestoringV46 = false,
            restoreErrorV46 = false,
        )
    }

    /**
     * Does nothing once a scan is shown, so existing results are never marked as restoring.
     */
    internal fun beginRestoreV46() {
        if (!_snapshot.value.scanned) {
            _snapshot.value = _snapshot.value.copy(
                isRestoringV46 = true,
                restoreErrorV46 = false,
            )
        }
    }

    /**
     * Always clears restoring; calling it with the default argument also clears an earlier error.
     */
    internal fun finishRestoreV46(failed: Boolean = false) {
        _snapshot.value = _snapshot.value.copy(
            isRestoringV46 = false,
            restoreErrorV46 = failed,
        )
    }
}
