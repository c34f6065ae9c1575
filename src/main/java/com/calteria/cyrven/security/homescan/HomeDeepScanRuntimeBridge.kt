/*
 * Process-wide hand-off of finished scan results from publish to collectors of completedResults.
 */
package com.calteria.cyrven.security.homescan

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object HomeDeepScanRuntimeBridge {
    private val _completedResults = MutableSharedFlow<HomeDeepScanResult>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val completedResults: SharedFlow<HomeDeepScanResult> = _completedResults.asSharedFlow()

    fun publish(result: HomeDeepScanResult) {
        // Never suspends; results sent with no collector are lost, and a slow collector may skip
        // all but the newest.
        _completedResults.tryEmit(result)
    }
}
