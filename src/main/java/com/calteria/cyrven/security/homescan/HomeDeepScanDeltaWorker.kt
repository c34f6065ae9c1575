/*
 * Scans the public Downloads folder for findings and posts one notification for each finding that
 * is not a warning, as a WorkManager coroutine worker. doWork first checks storage access and
 * DeviceRuntimeV39, then walks the tree with an explicit stack and hands each regular file to
 * HomeDeepScanEngine. Each finding id is written to DeviceStoreV39 under "delta_notice" only after
 * showNotification succeeds, so later runs skip ids already shown. Per-file or per-directory
 * errors turn the result into a retry, while cancellation is rethrown.
 */
package com.calteria.cyrven.security.homescan

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeDeepScanDeltaWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        coroutineContext.ensureActive()
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else applicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Without storage access there is nothing to read, so the run ends as success and no retry
        // is scheduled.
        if (!granted) return@withContext Result.success()
        // While DeviceRuntimeV39.active() is true, the scan is deferred through retry instead of
        // running.
        if (DeviceRuntimeV39.active()) return@withContext Result.retry()
        // The canonical form keeps both sides of the insideStorage check below in resolved form.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        if (!downloads.isDirectory) return@withContext Result.success()
        val engine = HomeDeepScanEngine(applicationContext as Application)
        var failed = false
        // Walks Downloads iteratively, skipping symlinks and anything resolving outside it.
        val stack = ArrayDeque<File>()
        stack.add(downloads)
        // removeLast pops the most recently pushed directory, so the walk goes depth-first.
        while (stack.isNotEmpty()) {
            coroutineContext.ensureActive()
            val current = stack.removeLast()
            try {
                Files.newDirectoryStream(current.toPath()).use { stream ->
                    for (path in stream) {
                        coroutineContext.ensureActive()
                        // Symlinks are dropped before canonicalFile resolves them, so linked
                        // targets are never followed, even inside Downloads.
                        if (Files.isSymbolicLink(path)) continue
                        val file = path.toFile().canonicalFile
                        if (!AntivixDevicePolicyV39.insideStorage(file.path, listOf(downloads.path))) continue
                        if (file.isDirectory) stack.add(file)
                        else if (file.isFile) {
                            try {
                                // The lambda lets the engine poll for cancellation, and a null
                                // result means the file has no finding.
                                val finding = engine.scanSingleFile(file) { coroutineContext.isActive } ?: continue
                                if (finding.kind == HomeFindingKind.WARNING) continue
                                // A store is opened for each finding, and use closes it even when
                                // showNotification throws.
                                DeviceStoreV39(applicationContext).use { store ->
                                    if (store.get("delta_notice", finding.id) == null && showNotification(finding)) {
                                        store.put("delta_notice", finding.id, JSONObject().put("notified", true))
                                    }
                                }
                            } catch (exception: CancellationException) { throw exception } catch (exception: InterruptedException) { coroutineContext.ensureActive(); throw exception } catch (_: Exception) { if (file.exists()) failed = true }
                        }
                    }
                }
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) { coroutineContext.ensureActive(); failed = true }
        }
        // A file that failed but no longer exists does not count as a failure, but any directory
        // error does, and a retry rescans the whole tree.
        if (failed) Result.retry() else Result.success()
    }
    /**
     * Returns true only after notify succeeds, and every permission, manager, enablement or
     * channel check that fails returns false.
     */
    private fun showNotification(finding: HomeScanFinding): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        // Creating a channel that already exists keeps the user's chosen importance, so the next
        // line reads the current setting.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Antivix yeni dosya bulguları", NotificationManager.IMPORTANCE_DEFAULT))
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // For example, a path and description become two lines, and a null entry is dropped
        // without adding a blank line.
        val text = listOfNotNull(finding.path, finding.description).joinToString("\n")
        val builder = Notification.Builder(applicationContext, CHANNEL)
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(finding.title).setContentText(finding.description).setStyle(Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
        applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.let { intent -> builder.setContentIntent(PendingIntent.getActivity(applicationContext, 7410, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
        // Using the finding id as tag with the fixed id 7410 gives each finding its own
        // notification slot.
        return try { manager.notify(finding.id, 7410, builder.build()); true } catch (_: Throwable) { false }
    }
    companion object { private const val CHANNEL = "antivix_download_findings_v40" }
}
