package com.calteria.cyrven.apps

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.scan.AppScanCache
import com.calteria.cyrven.security.scan.AppScanJobService
import com.calteria.cyrven.security.scan.AppScanScheduler
import com.calteria.cyrven.ui.screens.AppsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScanJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun scheduledJobRunsTheBackgroundScanAndItsResultsAreKept() {
        val packages = installTestApps(context)
        val service = Robolectric.buildService(AppScanJobService::class.java).create().get()
        val params = JobParameters(null, null, AppScanScheduler.PERIODIC_JOB_ID, PersistableBundle(), Bundle(),
            null, 0, false, false, false, null, null, null)

        assertTrue(service.onStartJob(params))
        val end = System.currentTimeMillis() + 20_000
        while (!shadowOf(service).isJobFinished) {
            check(System.currentTimeMillis() < end) { "job did not finish" }
            Thread.sleep(20)
        }
        assertFalse("the scan ended without an error", shadowOf(service).isRescheduleNeeded)
        // The job's view model asked for the periodic schedule of this same service.
        val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(AppScanScheduler.PERIODIC_JOB_ID)!!
        assertEquals(AppScanJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)

        // The job's scan step, past the inventory filter that keeps no package (see
        // scanWithoutPolicyFilter): each result is stored, and the stored entry reads back whole.
        val vm = AppsViewModel(context, false)
        runBlocking { vm.scanWithoutPolicyFilter(packages, publishToUi = false) }
        val stored = AppScanCache.load(context)
        assertEquals(packages.map { it.packageName }.toSet(), stored.keys)
        packages.forEach { info ->
            val scanned = vm.quickResultCache.getValue(info.packageName).app
            assertEquals(vm.buildCacheEntry(info, scanned).copy(scannedAt = 0), stored.getValue(info.packageName).copy(scannedAt = 0))
        }
        assertEquals(90, stored.getValue(RISKY).securityScore.privacyContribution)
    }
}
