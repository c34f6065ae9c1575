/*
 * Runs suspending blocks one at a time through a single process-wide mutex.
 */
package com.calteria.cyrven.security.scan

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AppScanCoordinator {
    private val mutex = Mutex()

    suspend fun <T> runExclusively(block: suspend () -> T): T {
        // Mutex is not reentrant, so a block that calls runExclusively again suspends forever.
        return mutex.withLock { block() }
    }
}
