/*
 * Keeps one process-wide, latest DeviceSecurityOverview, exposed as a read-only StateFlow that
 * starts as null. update replaces the value, clear resets it to null, and collectors observe each
 * change.
 */
package com.calteria.cyrven.security.checkup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GlobalDeviceSecurityStore {

    private val _overview = MutableStateFlow<DeviceSecurityOverview?>(null)
    val overview: StateFlow<DeviceSecurityOverview?> = _overview.asStateFlow()

    fun update(overview: DeviceSecurityOverview) {
        _overview.value = overview
    }

    fun clear() {
        _overview.value = null
    }
}
