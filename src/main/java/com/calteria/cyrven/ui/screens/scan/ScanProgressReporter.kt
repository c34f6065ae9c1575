package com.calteria.cyrven.ui.screens.scan

import com.calteria.cyrven.security.apk.ApkScanProgressV26
import kotlinx.coroutines.Job

/**
 * Forwards APK scan progress snapshots to reportScanProgressV26 together with
 * the scan generation and job they belong to.
 */
private class ScanProgressReporter(
    private val model: ScanViewModel,
    private val scanGenerationV25: Long,
    private val scanJobV25: Job,
) : (ApkScanProgressV26) -> Unit {

    /**
     * Each snapshot carries the generation and job captured when this reporter was built, tying it
     * to the scan that created the reporter.
     */
    override fun invoke(progress: ApkScanProgressV26) {
        reportScanProgressV26(
            model,
            scanGenerationV25,
            scanJobV25,
            progress,
        )
    }
}
