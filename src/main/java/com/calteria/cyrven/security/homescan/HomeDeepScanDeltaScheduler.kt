/*
 * Schedules HomeDeepScanDeltaWorker through WorkManager under two unique names, using the
 * application context each time. The periodic job repeats every 15 minutes, and KEEP leaves an
 * already enqueued one untouched, so repeated calls don't reset its timing. The immediate job uses
 * REPLACE, so a new request cancels any pending or running one.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object HomeDeepScanDeltaScheduler {
    private const val PERIODIC_NAME = "antivix_delta_scan_periodic"
    private const val IMMEDIATE_NAME = "antivix_delta_scan_immediate"

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HomeDeepScanDeltaWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(false).build()).build()
        )
    }

    fun enqueueImmediate(context: Context) {
        val app = context.applicationContext
        WorkManager.getInstance(app).enqueueUniqueWork(
            IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<HomeDeepScanDeltaWorker>().build()
        )
    }
}
