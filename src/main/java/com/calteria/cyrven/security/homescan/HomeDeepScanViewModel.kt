/*
 * Connects the scan screen to DeviceRuntimeV39 and the scan service. It copies the runtime's state
 * flow into its own uiState, forwards mode changes and pauses to the runtime, and starts scans
 * through AntivixDeviceScanServiceV39.
 */
package com.calteria.cyrven.security.homescan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeDeepScanViewModel(
    application: Application,
) : AndroidViewModel(application) {

    // Mirrors the state held by DeviceRuntimeV39 for the UI.
    private val _uiState = MutableStateFlow(DeviceRuntimeV39.state.value)
    val uiState: StateFlow<HomeDeepScanUiState> = _uiState.asStateFlow()

    init {
        HomeDeepScanDeltaScheduler.ensureScheduled(application)
        DeviceRuntimeV39.hydrate(application)
        viewModelScope.launch { DeviceRuntimeV39.state.collect { _uiState.value = it } }
    }

    fun selectMode(mode: HomeScanModeV44) = DeviceRuntimeV39.chooseMode(mode)

    fun startScan() {
        // The mode is read from the runtime, not from uiState, which only catches up once the
        // collector has run.
        AntivixDeviceScanServiceV39.start(getApplication(), DeviceRuntimeV39.state.value.scanModeV44)
    }

    fun stopScan() = DeviceRuntimeV39.pause()
}
