/*
 * Exposes all stored scan records as a read-only StateFlow, through its own repository built over
 * the database's scan history DAO.
 */
package com.calteria.cyrven.ui.screens.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class TimelineViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ScanHistoryRepository(CyrvenDatabase.getInstance(application).scanHistoryDao())

    /**
     * Collection stops 5 seconds after the last subscriber leaves; until data arrives, collectors
     * see an empty list rather than null.
     */
    val history: StateFlow<List<ScanHistoryEntity>> =
        repository.getAllScans().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
}
