/*
 * Holds coverage counts and flags for a device scan, and derives from its gaps one flag saying
 * whether the scan is incomplete.
 */
package com.calteria.cyrven.security.homescan

data class DeviceCoverageV39(val systemAppsExcluded: Int = 0, val systemDirectoriesExcluded: Int = 0, val filesOutsideScope: Int = 0, val partialItems: Int = 0, val inaccessibleDirectories: Int = 0, val storageAvailable: Boolean = false, val packageVisibilityDeclared: Boolean = false, val reusedResults: Int = 0, val resumed: Boolean = false, val rulesVerified: Boolean = true, val deviceChecksComplete: Boolean = true, val fileScanRequestedV44: Boolean = true, val pendingItemsV45: Int = 0, val inventoryCompleteV45: Boolean = true, val stopReasonV45: String = "") {
    /**
     * Exclusion counts, reusedResults and resumed never affect this. A default instance is already
     * incomplete, because packageVisibilityDeclared is false, and fileScanRequestedV44 is true
     * while storageAvailable is false.
     */
    val incomplete get() = partialItems > 0 || inaccessibleDirectories > 0 || pendingItemsV45 > 0 || !inventoryCompleteV45 || stopReasonV45.isNotEmpty() || fileScanRequestedV44 && !storageAvailable || !packageVisibilityDeclared || !rulesVerified || !deviceChecksComplete
}
