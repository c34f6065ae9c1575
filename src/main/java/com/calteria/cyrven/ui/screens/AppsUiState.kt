package com.calteria.cyrven.ui.screens

// UI state for the installed apps screen.
data class AppsUiState(
    val apps: List<InstalledAppInfo> = emptyList(),
    val searchQuery: String = "",
    val filter: AppsFilter = AppsFilter.ALL,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedApp: InstalledAppInfo? = null,
    val isIncrementalScanning: Boolean = false,
    val scanCompleted: Int = 0,
    val scanTotal: Int = 0,
    val scanStatus: String? = null
)
