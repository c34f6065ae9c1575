/*
 * Registers jobs with the system JobScheduler that start AppScanJobService. One is a persisted
 * periodic scan every three hours, with a fifteen-minute flex window, that waits until the battery
 * is not low. The other is a one-off scan due within thirty seconds. Each job has its own fixed
 * ID, so scheduling again replaces the pending job that has that ID.
 */
package com.calteria.cyrven.security.scan

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object AppScanScheduler {
    const val PERIODIC_JOB_ID = 7241
    const val IMMEDIATE_JOB_ID = 7242

    private const val THREE_HOURS_MS = 3L * 60L * 60L * 1000L
    private const val FLEX_MS = 15L * 60L * 1000L

    fun schedulePeriodic(context: Context) {
        // Returns without scheduling when the JobScheduler service is unavailable.
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val component = ComponentName(context, AppScanJobService::class.java)
        val job = JobInfo.Builder(PERIODIC_JOB_ID, component)
            .setPeriodic(THREE_HOURS_MS, FLEX_MS)
            .setPersisted(true)
            .setRequiresBatteryNotLow(true)
            .build()
        scheduler.schedule(job)
    }

    fun scheduleImmediate(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val component = ComponentName(context, AppScanJobService::class.java)
        val job = JobInfo.Builder(IMMEDIATE_JOB_ID, component)
            .setMinimumLatency(0L)
            .setOverrideDeadline(30_000L)
            .build()
        scheduler.schedule(job)
    }
}
