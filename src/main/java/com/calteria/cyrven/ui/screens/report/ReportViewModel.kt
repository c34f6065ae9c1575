/*
 * Keeps a security report derived from the stored scan history for the UI. From construction it
 * collects each scan list the repository emits and overwrites the report state with the
 * generator's result, so observers see the report for the latest list.
 */
package com.calteria.cyrven.ui.screens.report

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.security.report.SecurityReport
import com.calteria.cyrven.security.report.SecurityReportGenerator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ReportViewModel(application: Application) : AndroidViewModel(application) {

    private val scanHistoryRepository = ScanHistoryRepository(
        CyrvenDatabase.getInstance(application).scanHistoryDao()
    )

    private val reportGenerator = SecurityReportGenerator()

    // Empty report until the first scan history emission arrives
    private val _report = MutableStateFlow(SecurityReport(0, null, null, null, null, 0, 0, 0, 0, 0, 0))
    val report: StateFlow<SecurityReport> = _report.asStateFlow()

    init {
        observeScanHistory()
    }

    private fun observeScanHistory() {
        // Because it runs in viewModelScope, collection ends when the view model is cleared.
        viewModelScope.launch {
            // collectLatest cancels an unfinished block when a newer list arrives; here the block
            // is one synchronous assignment.
            scanHistoryRepository.getAllScans().collectLatest { scans ->
                _report.value = reportGenerator.generate(scans)
            }
        }
    }
}
