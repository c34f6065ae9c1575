/*
 * Refreshes the inventory and scans any pending packages without publishing per-app progress to
 * the UI.
 */
package com.calteria.cyrven.ui.screens

internal suspend fun AppsViewModel.backgroundIncrementalScanUpdate() {
        val snapshot = loadFastInventory()
        if (snapshot.pendingPackages.isNotEmpty()) {
            scanPendingPackages(snapshot.pendingPackages, publishToUi = false)
        }
}
