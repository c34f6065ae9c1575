package com.calteria.cyrven.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AppsViewModel.loadAppsSnapshotUpdate() {
        // The inventory loads on the IO dispatcher, and the state update below runs back on the
        // caller's context.
        val snapshot = withContext(Dispatchers.IO) {
            loadFastInventory()
        }

        // scannedCount restarts at 0 against totalCount, the number of pending packages.
        _uiState.value = _uiState.value.copy(
            apps = snapshot.apps,
            isLoading = false,
            scanRunning = snapshot.pendingPackages.isNotEmpty(),
            scannedCount = 0,
            totalCount = snapshot.pendingPackages.size,
            message = if (snapshot.pendingPackages.isEmpty()) {
                "Tüm kurulu uygulamalar güncel."
            } else {
                "${snapshot.pendingPackages.size} yeni veya güncellenmiş uygulama hızlı tarama için hazırlanıyor…"
            },
            error = null
        )

        if (snapshot.pendingPackages.isNotEmpty()) {
            scanPendingPackages(snapshot.pendingPackages, publishToUi = true)
        }
}
