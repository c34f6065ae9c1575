/*
 * Shares one work gate across all scans; the gate's capacity comes from the provider last passed
 * to configure, or 1 by default.
 */
package com.calteria.cyrven.security.apk

import java.io.Closeable

object AntivixScanGateV42 {
    @Volatile
    private var capacity: () -> Int = { 1 }
    private val gate = AntivixWorkGateV42({ capacity() })

    @Throws(InterruptedException::class)
    fun enter(keepGoing: () -> Boolean): Closeable = gate.enter(keepGoing)

    fun configure(provider: () -> Int) {
        capacity = provider
    }
}
