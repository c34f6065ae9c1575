/*
 * Immutable read of the persisted deep scan state, produced by HomeDeepScanRuntimeStore.snapshot.
 */
package com.calteria.cyrven.security.homescan

data class HomeDeepScanRuntimeSnapshot(
    val running: Boolean,
    val startedAt: Long,
    val progress: HomeScanProgress,
    val errorMessage: String?,
)
