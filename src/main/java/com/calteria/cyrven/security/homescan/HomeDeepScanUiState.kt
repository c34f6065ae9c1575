/*
 * State rendered by the scan screen; the defaults describe an idle quick scan with no result or
 * error.
 */
package com.calteria.cyrven.security.homescan

data class HomeDeepScanUiState(
    val progress: HomeScanProgress = HomeScanProgress(),
    val result: HomeDeepScanResult? = null,
    val errorMessage: String? = null,
    val isRunning: Boolean = false,
    val scanModeV44: HomeScanModeV44 = HomeScanModeV44.QUICK,
)
