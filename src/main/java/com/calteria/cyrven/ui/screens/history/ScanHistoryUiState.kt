/*
 * Screen state holding scans, a loading flag and an error; the defaults mean still loading, with
 * no scans and no error.
 */
package com.calteria.cyrven.ui.screens.history

import com.calteria.cyrven.data.local.entity.ScanHistoryEntity

data class ScanHistoryUiState(
    val scans: List<ScanHistoryEntity> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
