/*
 * Holds one time-limited recovery callback, referenced weakly so it does not keep its owner alive.
 * begin issues a new generation token that refresh and end must match, and authenticated consumes
 * the callback once.
 */
package com.calteria.cyrven.security.faceguard

import android.os.SystemClock
import java.lang.ref.WeakReference

object FaceGuardRecoverySession {
    private const val TIMEOUT_MS = 3 * 60_000L
    private var generation = 0L
    private var until = 0L
    private var callback: WeakReference<Runnable>? = null

    val active: Boolean @Synchronized get() =
        SystemClock.elapsedRealtime() < until && callback?.get() != null

    @Synchronized
    fun begin(done: Runnable): Long {
        generation++
        callback = WeakReference(done)
        until = SystemClock.elapsedRealtime() + TIMEOUT_MS
        return generation
    }

    @Synchronized
    fun refresh(token: Long) {
        if (token == generation && callback?.get() != null) {
            until = SystemClock.elapsedRealtime() + TIMEOUT_MS
        }
    }

    @Synchronized
    fun end(token: Long) {
        if (token == generation) {
            callback = null
            until = 0L
        }
    }

    @Synchronized
    fun authenticated() {
        // active is read before clearing, because clearing makes it false; the callback runs,
        // still under the lock, only if the session had neither expired nor been collected.
        val valid = active
        val done = callback?.get()
        callback = null
        until = 0L
        if (valid) done?.run()
    }
}
