/*
 * Turns the stored scan history into a weekly security report by mapping each emitted scan list
 * through the generator and sharing the result as state in the view model scope.
 */
package com.calteria.cyrven.ui.screens.report

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.security.report.SecurityTrend
import com.calteria.cyrven.security.report.WeeklySecurityReport
import com.calteria.cyrven.security.report.WeeklySecurityReportGenerator

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class WeeklySecurityReportViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ScanHistoryRepository(
        CyrvenDatabase.getInstance(application).scanHistoryDao()
    )

    private val generator = WeeklySecurityReportGenerator()

    /**
     * Upstream collection stays alive five seconds after the last subscriber leaves, so brief gaps
     * such as rotation skip a restart; before the first mapping, readers get the zeroed NO_DATA
     * placeholder.
     */
    val report: StateFlow<WeeklySecurityReport> = repository.getAllScans()
        .map { scans -> generator.generate(scans) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = WeeklySecurityReport(
                0L, 0L, 0, null, null, null, null, 0, 0, 0, 0, 0, 0, SecurityTrend.NO_DATA
            )
        )
}
