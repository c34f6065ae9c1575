/*
 * Loads the fast inventory on the IO dispatcher and publishes its apps, pending count and status
 * text in one state update. It then scans pending packages with UI publishing on, so the counters
 * set here are the starting point for later progress updates.
 */
package com.calteria.cyrven.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppsViewModel.loadAppsSnapshotUpdate() {
        val snapshot = withContext(Dispatchers.IO) {
            loadFastInventory()
        }

        // scanCompleted restarts at 0 against scanTotal, the number of pending packages.
        _uiState.value = _uiState.value.copy(
            apps = snapshot.apps,
            isLoading = false,
            isIncrementalScanning = snapshot.pendingPackages.isNotEmpty(),
            scanCompleted = 0,
            scanTotal = snapshot.pendingPackages.size,
            scanStatus = if (snapshot.pendingPackages.isEmpty()) {
                "Tüm kurulu uygulamalar güncel."
            } else {
                "${snapshot.pendingPackages.size} yeni veya güncellenmiş uygulama hızlı tarama için hazırlanıyor…"
            },
            errorMessage = null
        )

        // When nothing is pending, no scan starts, so isIncrementalScanning stays false and the
        // up-to-date status stands.
        if (snapshot.pendingPackages.isNotEmpty()) {
            scanPendingPackages(snapshot.pendingPackages, publishToUi = true)
        }
}
