/*
 * Analyzes one pending package while holding a permit from a semaphore shared by several tasks, so
 * the permit count caps concurrent analyses. Each result goes to the in-memory quick-result cache
 * and the persistent scan cache before the shared AtomicInteger records its completion. Progress
 * reaches the UI only when publishToUi is set.
 */
package com.calteria.cyrven.ui.screens

import android.content.pm.PackageInfo

import com.calteria.cyrven.security.homescan.AntivixInstalledQuickV47
import com.calteria.cyrven.security.scan.AppPackageFingerprint
import com.calteria.cyrven.security.scan.AppScanCache

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class PendingPackageScanTask(
    private val semaphore: Semaphore,
    private val packageInfo: PackageInfo,
    private val model: AppsViewModel,
    private val completed: AtomicInteger,
    private val publishToUi: Boolean,
    private val total: Int,
    private val quickScannerV47: AntivixInstalledQuickV47
) {
    suspend operator fun invoke() {
        semaphore.withPermit {
            // A package without applicationInfo returns early, releasing the permit without
            // incrementing completed, so the final count can stay below total.
            val appInfo = packageInfo.applicationInfo ?: return
            // A failed quick scan still yields an entry marked as unable to analyze.
            val result = runCatching { model.analyzePackage(appInfo, packageInfo, quickScannerV47) }.getOrElse { scanError ->
                model.buildPendingAppInfo(appInfo, packageInfo).copy(
                    securityScore = AppSecurityScore(0, "ANALYSIS FAILED", DetectionConfidence.LOW, 0, 0, 0, 0, 0),
                    threatAssessment = ThreatAssessment(
                        verdict = ThreatVerdict.UNABLE_TO_ANALYZE,
                        confidence = DetectionConfidence.LOW,
                        riskScore = 0,
                        evidence = listOf(
                            "Quick scan failed: ${scanError.message ?: "unknown analysis error"}."
                        ),
                        detectionBasis = listOf(
                            "Application inventory succeeded, but one or more quick-check stages failed."
                        )
                    )
                )
            }
            // If the coroutine was cancelled during analysis, this throws before either cache is
            // written or progress is counted.
            coroutineContext.ensureActive()

            val fingerprint = AppPackageFingerprint.from(packageInfo)
            model.quickResultCache[packageInfo.packageName] = CachedQuickResultV47(fingerprint, result)
            AppScanCache.save(
                model.applicationContext,
                packageInfo.packageName,
                model.buildCacheEntry(packageInfo, result)
            )

            // incrementAndGet gives each finishing task a distinct count: the third to finish
            // reports 3 of total.
            val scanned = completed.incrementAndGet()
            if (publishToUi) {
                model.publishScannedApp(result, scanned, total)
            }
        }
    }
}
