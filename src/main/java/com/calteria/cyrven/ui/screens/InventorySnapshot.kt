package com.calteria.cyrven.ui.screens

import android.content.pm.PackageInfo

/**
 * File-private, so only this file builds or reads it; it pairs finished app entries with raw
 * PackageInfo entries still pending.
 */
private data class InventorySnapshot(
    val apps: List<InstalledAppInfo>,
    val pendingPackages: List<PackageInfo>,
)
