package com.calteria.cyrven.ui.screens

import android.content.pm.PackageInfo

/**
 * Pairs finished app entries with raw PackageInfo entries still pending.
 */
internal data class InventorySnapshot(
    val apps: List<InstalledAppInfo>,
    val pendingPackages: List<PackageInfo>,
)
