/*
 * Immutable home security state whose status is derived from its counts and flags; a default
 * instance is unscanned and marked as restoring.
 */
package com.calteria.cyrven.security.home

import com.calteria.cyrven.security.homescan.HomeScanModeV44

data class HomeSecuritySnapshot(
    val scanned: Boolean = false,
    val score: Int = 0,
    val suspiciousCount: Int = 0,
    val maliciousCount: Int = 0,
    val scanModeV44: HomeScanModeV44 = HomeScanModeV44.DEEP,
    val coverageIncompleteV46: Boolean = false,
    val needsRescanV46: Boolean = false,
    val generatedAtV46: Long = 0L,
    val isRestoringV46: Boolean = true,
    val restoreErrorV46: Boolean = false,
) {
    /**
     * Checked in order: not scanned first, then malicious, suspicious and incomplete. E.g. 1
     * malicious and 3 suspicious gives MALICIOUS, and INCOMPLETE appears only when both counts are
     * zero.
     */
    val status: HomeSecurityStatus
        get() = when {
            !scanned -> HomeSecurityStatus.NOT_SCANNED
            maliciousCount > 0 -> HomeSecurityStatus.MALICIOUS
            suspiciousCount > 0 -> HomeSecurityStatus.SUSPICIOUS
            coverageIncompleteV46 || needsRescanV46 -> HomeSecurityStatus.INCOMPLETE
            else -> HomeSecurityStatus.SECURE
        }
}
