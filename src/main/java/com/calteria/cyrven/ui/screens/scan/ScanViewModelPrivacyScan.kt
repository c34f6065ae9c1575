package com.calteria.cyrven.ui.screens.scan

import com.calteria.cyrven.security.privacy.PrivacyDeviceScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the device privacy scan and the installed-app threat scan in parallel
 * on the IO dispatcher and returns both results.
 */
private suspend fun ScanViewModel.scanDevicePrivacyAndThreats(
): Pair<PrivacyDeviceScanResult, DeviceAppSecurityScanResult> = coroutineScope {
    // Both scans are already running before the first await; the await order only decides which
    // result is read first. A failure in either cancels its sibling.
    val privacyScanDeferred = async(Dispatchers.IO) { privacyDeviceScanner.scan() }
    val threatScanDeferred = async(Dispatchers.IO) { scanInstalledApplicationsForThreats() }
    val privacy = privacyScanDeferred.await()
    val threatScan = threatScanDeferred.await()
    privacy to threatScan
}
