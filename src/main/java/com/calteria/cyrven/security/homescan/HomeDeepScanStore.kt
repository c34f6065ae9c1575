/*
 * Holds the latest deep scan result as a process-wide StateFlow: publish replaces it, clear resets
 * it to null, and collectors see each change.
 */
package com.calteria.cyrven.security.homescan

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HomeDeepScanStore {

    private val _result = MutableStateFlow<HomeDeepScanResult?>(null)
    val result: StateFlow<HomeDeepScanResult?> = _result.asStateFlow()

    fun publish(result: HomeDeepScanResult) {
        _result.value = result
    }

    fun clear() {
        _result.value = null
    }
}
