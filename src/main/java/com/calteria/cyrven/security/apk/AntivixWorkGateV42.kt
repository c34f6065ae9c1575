package com.calteria.cyrven.security.apk

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Admits at most capacity() scans at once; capacity is read again on every admission, so a
 * changed device limit applies to the next waiting scan.
 */
class AntivixWorkGateV42(private val capacity: () -> Int) {
    private val lock = ReentrantLock()
    private val released = lock.newCondition()
    private var active = 0

    /**
     * Waits for a free place. A caller that stops wanting to continue while waiting gets
     * AntivixAdmissionCancelledV42; closing the returned permit frees the place once.
     */
    @Throws(InterruptedException::class)
    fun enter(keepGoing: () -> Boolean): Closeable {
        lock.withLock {
            while (active >= maxOf(1, capacity())) {
                if (!keepGoing()) throw AntivixAdmissionCancelledV42()
                released.await(100, TimeUnit.MILLISECONDS)
            }
            if (!keepGoing()) throw AntivixAdmissionCancelledV42()
            active++
        }
        var open = true
        return Closeable {
            lock.withLock {
                if (open) {
                    open = false
                    active--
                    released.signalAll()
                }
            }
        }
    }
}
