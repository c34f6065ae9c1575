/*
 * Works out a scan parallelism level of 1 or 2 from the device's CPU count, heap and system
 * memory, and thermal state, and re-evaluates it at most once per second. The first call to
 * parallelism builds a single Policy from the application context and passes its capacity method
 * to AntivixScanGateV42.configure. After that, both parallelism and the gate read the same cached
 * value.
 */
package com.calteria.cyrven.security.apk

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import kotlin.math.max

object AntivixDevicePerformanceV42 {
    @Volatile private var policy: Policy? = null

    fun parallelism(context: Context): Int {
        val existing = policy
        // Double-checked locking: the volatile read skips the lock once a Policy exists, and the
        // re-check under the lock means only one Policy is built and configure runs once.
        val next = existing ?: synchronized(this) {
            policy ?: Policy(context.applicationContext).also {
                policy = it
                AntivixScanGateV42.configure(it::capacity)
            }
        }
        return next.capacity()
    }

    private class Policy(context: Context) {
        private val activity = context.getSystemService(ActivityManager::class.java)
        private val power = context.getSystemService(PowerManager::class.java)
        private var checkedAt = Long.MIN_VALUE
        private var last = 1

        @Synchronized
        fun capacity(): Int {
            val now = SystemClock.elapsedRealtime()
            // The sentinel forces the first evaluation. checkedAt is set before the try, so a
            // failed check also keeps returning 1 for a second.
            if (checkedAt != Long.MIN_VALUE && now - checkedAt < 1_000L) return last
            checkedAt = now
            var next = 1
            try {
                val runtime = Runtime.getRuntime()
                // Heap that can still be allocated is the max minus the used part (total minus
                // free). For example, max 512 MiB, total 200 MiB and free 50 MiB give 362 MiB.
                val headroom = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
                var state = 1
                val info = ActivityManager.MemoryInfo()
                activity?.let {
                    it.getMemoryInfo(info)
                    val thermal = if (Build.VERSION.SDK_INT >= 29) power?.currentThermalStatus ?: 0 else 0
                    val strong = runtime.availableProcessors() >= 4 &&
                            runtime.maxMemory() >= 256 * 1024 * 1024 &&
                            headroom >= 112 * 1024 * 1024 &&
                            !it.isLowRamDevice &&
                            !info.lowMemory
                    val stable = info.totalMem >= 3L * 1024 * 1024 * 1024 &&
                            info.availMem >= max(512L * 1024 * 1024, info.threshold + 128L * 1024 * 1024) &&
                            thermal < 3
                    // Level 2 is chosen only when both the device checks and the memory and
                    // thermal checks pass. Without an ActivityManager the level stays 1, and
                    // before API 29 thermal status counts as 0.
                    if (strong && stable) state = 2
                }
                next = state
            } catch (e: Exception) {
                next = 1
            }
            last = next
            return last
        }
    }
}
