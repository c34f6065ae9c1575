/*
 * Scans packages in parallel. Each package gets its own IO coroutine running a
 * PendingPackageScanTask, and the call returns once all of them finish.
 */
package com.calteria.cyrven.ui.screens

import android.content.pm.PackageInfo
import com.calteria.cyrven.security.homescan.AntivixInstalledQuickV47
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.scanPendingPackages(
    packages: List<PackageInfo>,
    semaphore: Semaphore,
    model: AppsViewModel,
    completed: AtomicInteger,
    publishToUi: Boolean,
    total: Int,
    quickScanner: AntivixInstalledQuickV47
) {
    // map starts every task before forEach awaits any of them, so awaiting in list order does not
    // make the scans run one after another.
    packages.map { info -> async(Dispatchers.IO) { PendingPackageScanTask(semaphore, info, model, completed, publishToUi, total, quickScanner)() } }.forEach { it.await() }
}
