/*
 * Exposes the stored scan history as a StateFlow backed by the repository and runs single or bulk
 * deletions on the view model's scope, turning any exception into a message on a separate error
 * flow.
 */
package com.calteria.cyrven.ui.screens.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ScanHistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository is built directly on the database singleton's DAO rather than being passed
     * in.
     */
    private val repository = ScanHistoryRepository(CyrvenDatabase.getInstance(application).scanHistoryDao())

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Upstream collection starts with the first subscriber and stops 5000 ms after the last one
     * leaves, so a quick configuration change keeps the query alive; until it first emits,
     * collectors see an empty list.
     */
    val scans: StateFlow<List<ScanHistoryEntity>> =
        repository.getAllScans().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun deleteScan(scan: ScanHistoryEntity) {
        viewModelScope.launch {
            try {
                repository.deleteScan(scan)
            } catch (e: Exception) {
                // Setting a message equal to the current one emits nothing, because StateFlow
                // skips equal values.
                _errorMessage.value = e.message ?: "Failed to delete scan"
            }
        }
    }

    fun deleteAllScans() {
        viewModelScope.launch {
            try {
                repository.deleteAllScans()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Failed to clear history"
            }
        }
    }
}
