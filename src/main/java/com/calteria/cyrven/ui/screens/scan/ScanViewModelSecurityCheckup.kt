package com.calteria.cyrven.ui.screens.scan

import com.calteria.cyrven.security.checkup.DeviceSecurityCheckupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the device security checkup and the installed-app threat scan in
 * parallel on the IO dispatcher and returns both results.
 */
private suspend fun ScanViewModel.runSecurityCheckupAndThreatScan(
): Pair<DeviceSecurityCheckupResult, DeviceAppSecurityScanResult> = coroutineScope {
    // Both tasks start before either await, so they run at the same time. If one throws,
    // coroutineScope cancels the other and rethrows.
    val checkupDeferred = async(Dispatchers.IO) { securityCheckupRunner.run() }
    val threatScanDeferred = async(Dispatchers.IO) { scanInstalledApplicationsForThreats() }
    val checkup = checkupDeferred.await()
    val threatScan = threatScanDeferred.await()
    checkup to threatScan
}
