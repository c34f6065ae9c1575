/*
 * Runs an incremental app scan as a scheduled background job, using an AppsViewModel on an IO
 * coroutine and skipping a start while a scan is still active. Failure or cancellation reports a
 * retry through jobFinished, and onStopJob and onDestroy cancel the work.
 */
package com.calteria.cyrven.security.scan

import android.app.job.JobParameters
import android.app.job.JobService
import com.calteria.cyrven.ui.screens.AppsViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppScanJobService : JobService() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var currentJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        if (currentJob?.isActive == true) return false
        currentJob = serviceScope.launch {
            try {
                val viewModel = AppsViewModel(application, false)
                viewModel.runBackgroundIncrementalScan()
                jobFinished(params, false)
            } catch (_: CancellationException) {
                jobFinished(params, true)
            } catch (_: Throwable) {
                jobFinished(params, true)
            } finally {
                // Clears the field only if it still refers to this coroutine, so a newer job's
                // reference survives.
                if (currentJob === coroutineContext[Job]) currentJob = null
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        currentJob?.cancel()
        currentJob = null
        // Returning true asks the scheduler to retry the stopped job.
        return true
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }
}
