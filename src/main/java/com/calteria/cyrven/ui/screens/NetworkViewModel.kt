/*
 * Runs a network security analysis when the view model is created and again on each refresh, and
 * exposes the outcome as a read-only StateFlow of NetworkUiState. refreshNetworkState sets a
 * loading flag and then calls the analyzer on the IO dispatcher. It replaces the whole UI state
 * with the result and then passes that result to saveNetworkCheckToHistory. That method counts
 * findings by severity, builds summary text and inserts one scan-history row, using
 * determineTimelineSeverity to pick the row's overall severity.
 */
package com.calteria.cyrven.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.network.AndroidNetworkAnalyzer
import com.calteria.cyrven.security.network.NetworkSecurityResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NetworkViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val analyzer = AndroidNetworkAnalyzer(application)

    private val scanHistoryRepository = ScanHistoryRepository(
        dao = CyrvenDatabase.getInstance(application).scanHistoryDao()
    )

    private val _uiState = MutableStateFlow(NetworkUiState())
    val uiState: StateFlow<NetworkUiState> = _uiState.asStateFlow()

    init {
        // The loading state is set synchronously here, so a collector's first value already has
        // isLoading true.
        refreshNetworkState()
    }

    fun refreshNetworkState() {
        // A call made while an analysis is running does nothing; the flag is cleared only by a
        // state written at the end of the launched block.
        if (_uiState.value.isLoading) return

        // copy keeps any earlier result visible during loading while clearing the previous error.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            errorMessage = null
        )

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = analyzer.analyze()

                // A new state is built rather than copied, so the analyzer's own errorMessage,
                // even when null, replaces the field.
                _uiState.value = NetworkUiState(
                    result = result,
                    isLoading = false,
                    errorMessage = result.errorMessage
                )

                // History is written after the UI state is updated, so showing results does not
                // wait on the database insert.
                // A failed history write leaves the shown result and its error as they are.
                try {
                    saveNetworkCheckToHistory(result)
                } catch (historyException: Exception) {
                    // The analysis result stays on screen without a timeline row.
                }
            } catch (exception: Exception) {
                // When the analysis throws, any earlier result is dropped, and the fallback text
                // is used if the exception has no message.
                _uiState.value = NetworkUiState(
                    result = null,
                    isLoading = false,
                    errorMessage = exception.message ?: "Network analysis failed."
                )
            }
        }
    }

    private suspend fun saveNetworkCheckToHistory(result: NetworkSecurityResult) {
        val severity = determineTimelineSeverity(result)
        val detectedFindings = result.findings.size
        val highRisk = result.findings.count { it.severity == SecuritySeverity.HIGH }
        val criticalRisk = result.findings.count { it.severity == SecuritySeverity.CRITICAL }
        val mediumRisk = result.findings.count { it.severity == SecuritySeverity.MEDIUM }
        val lowRisk = result.findings.count { it.severity == SecuritySeverity.LOW }
        // For example, severities HIGH, HIGH and LOW give "3 finding(s) • High: 2 • Low: 1"; a
        // finding with any other severity counts toward the total but gets no part of its own.
        val findingSummary = if (detectedFindings == 0) {
            "No network findings detected."
        } else {
            buildString {
                append("$detectedFindings finding(s)")
                if (criticalRisk > 0) append(" • Critical: $criticalRisk")
                if (highRisk > 0) append(" • High: $highRisk")
                if (mediumRisk > 0) append(" • Medium: $mediumRisk")
                if (lowRisk > 0) append(" • Low: $lowRisk")
            }
        }

        // The first five fields are always present, and the interface part is added only when
        // interfaceName is not null.
        val details = buildString {
            append("Connection: ${result.connectionType}")
            append(" • Validated: ${result.isValidated}")
            append(" • VPN: ${result.isVpnActive}")
            append(" • Wi-Fi Security: ${result.wifiSecurityType}")
            append(" • Findings: $detectedFindings")
            result.interfaceName?.let { append(" • Interface: $it") }
        }

        // The severity name fills both severity and riskLevel, while the medium and low counts
        // appear only inside the result text.
        scanHistoryRepository.insertScan(
            ScanHistoryEntity(
                timestamp = result.timestamp,
                eventType = "NETWORK_CHECK",
                severity = severity.name,
                title = "Network Security Check",
                description = if (detectedFindings == 0) {
                    "Network security check completed without reported findings."
                } else {
                    "Network security check completed with reported findings."
                },
                result = "$details • $findingSummary",
                riskLevel = severity.name,
                findingCount = detectedFindings,
                highRiskCount = highRisk,
                criticalRiskCount = criticalRisk
            )
        )
    }

    /**
     * Severities are tested from most to least severe, so the first match is the highest one
     * present; for example, LOW and CRITICAL give CRITICAL, and no findings give UNKNOWN.
     */
    private fun determineTimelineSeverity(result: NetworkSecurityResult): SecuritySeverity {
        val findingSeverities = result.findings.map { it.severity }
        return when {
            SecuritySeverity.CRITICAL in findingSeverities -> SecuritySeverity.CRITICAL
            SecuritySeverity.HIGH in findingSeverities -> SecuritySeverity.HIGH
            SecuritySeverity.MEDIUM in findingSeverities -> SecuritySeverity.MEDIUM
            SecuritySeverity.LOW in findingSeverities -> SecuritySeverity.LOW
            else -> SecuritySeverity.UNKNOWN
        }
    }
}
