package com.calteria.cyrven.security.faceguard

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Makes enrollment save and cancellation mutually exclusive.  Once a commit
 * has been accepted, a later cancellation is rejected.
 */
internal class FaceGuardEnrollmentCommit(
    private val terminal: AtomicBoolean
) {
    private val lock = Any()

    /**
     * Returns false if a save or an earlier cancel already closed the enrollment.
     */
    fun cancel(): Boolean = synchronized(lock) {
        terminal.compareAndSet(false, true)
    }

    /**
     * save runs under the lock, so cancel waits for it. If save throws, terminal stays false and
     * the enrollment remains open.
     */
    fun saveIfOpen(save: () -> Unit): Boolean = synchronized(lock) {
        if (terminal.get()) return false
        save()
        terminal.set(true)
        true
    }
}
