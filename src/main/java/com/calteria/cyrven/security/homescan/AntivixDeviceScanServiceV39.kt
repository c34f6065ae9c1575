/*
 * Runs a device scan as a foreground service and keeps its notification and a partial wake lock in
 * step with DeviceRuntimeV39.state. start passes the scan mode as an extra; onStartCommand
 * promotes the service, takes the wake lock and asks the runtime to start with a completion
 * callback. While state reports running, the collector from onCreate renews the lock and reposts
 * the notification. Only the callback whose ticket matches owner releases the lock, posts the
 * final notice and stops the service. A Stop action, a platform timeout or onDestroy each pause
 * the runtime.
 */
package com.calteria.cyrven.security.homescan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AntivixDeviceScanServiceV39 : AntivixScanTimeoutCompatV39() {
    companion object {
        private const val ID = 39001; private const val CHANNEL = "antivix_device_scan_v39"
        private const val STOP = "com.calteria.cyrven.DEVICE_SCAN_STOP_V39"
        private const val MODE = "com.calteria.cyrven.DEVICE_SCAN_MODE_V44"

        /**
         * Any exception from startForegroundService is reported to the runtime as a failed start
         * rather than thrown to the caller.
         */
        fun start(context: Context, mode: HomeScanModeV44 = HomeScanModeV44.DEEP) {
            try {
                context.startForegroundService(Intent(context, AntivixDeviceScanServiceV39::class.java).putExtra(MODE, mode.name))
            } catch (_: Exception) {
                DeviceRuntimeV39.startFailed("Tarama başlatılamadı. Uygulamayı açıp yeniden dene.")
            }
        }
    }

    /**
     * Collection runs on the main thread and is cancelled in onDestroy; SupervisorJob keeps a
     * failing child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private var lock: PowerManager.WakeLock? = null
    /**
     * Latest startId, so stopSelfResult in the completion callback does nothing if a newer start
     * command has arrived.
     */
    private var commandId = 0
    /**
     * Ticket of the runtime run this service serves; stays null until a start succeeds.
     */
    private var owner: Long? = null
    /**
     * elapsedRealtime when the current lock was taken; renewWakeLock compares against it.
     */
    private var acquiredAt = 0L

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Antivix cihaz taraması", NotificationManager.IMPORTANCE_LOW))
        // Non-running states are ignored here, so the finished notification comes only from the
        // completion callback.
        scope.launch { DeviceRuntimeV39.state.collect { if (it.isRunning) { renewWakeLock(); runCatching { manager.notify(ID, notification(it, false)) } } } }
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        commandId = startId
        // Sent by the notification's Stop action; the runtime is paused and the foreground notice
        // removed before stopping.
        if (intent?.action == STOP) { DeviceRuntimeV39.pause("Tarama kullanıcı tarafından durduruldu."); stopNoticeV39(); stopSelf(); return START_NOT_STICKY }
        val mode = HomeScanModeV44.fromStored(intent?.getStringExtra(MODE))
        try {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification(HomeDeepScanUiState(isRunning = true, scanModeV44 = mode), false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(ID, notification(HomeDeepScanUiState(isRunning = true, scanModeV44 = mode), false))
            renewWakeLock()
            // Posting to the main handler keeps owner and lock changes on the main looper; a
            // callback for a ticket other than owner does nothing.
            val started = DeviceRuntimeV39.start(application, mode) { ticket, success ->
                handler.post { if (owner == ticket) { releaseWakeLock(); stopNoticeV39(); runCatching { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification(DeviceRuntimeV39.state.value, success)) }; stopSelfResult(commandId) } }
            }
            // When start returns null, the service attaches to the ticket reported by current()
            // instead.
            owner = started ?: DeviceRuntimeV39.current()
        } catch (_: Exception) {
            DeviceRuntimeV39.startFailed("Tarama servisi başlatılamadı. Uygulamayı açık tutup yeniden dene.")
            releaseWakeLock()
            stopSelf()
        }; return START_NOT_STICKY
    }
    /**
     * Pauses only the run this service owns, then drops the lock and stops.
     */
    override fun onPlatformTimeoutV39(startId: Int, fgsType: Int) {
        DeviceRuntimeV39.pause("Android arka plan taramasını duraklattı. Uygulamayı açıp sürdürebilirsin.", owner)
        releaseWakeLock()
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) { super.onTaskRemoved(rootIntent) }
    /**
     * Pausing before cancelling scope leaves the run resumable; cancelling ends the state
     * collector.
     */
    override fun onDestroy() { DeviceRuntimeV39.pause("Android tarama servisini kapattı.", owner); releaseWakeLock(); scope.cancel(); super.onDestroy() }

    // Keeps a held wake lock younger than five minutes, otherwise takes a fresh ten-minute one.
    private fun renewWakeLock() { val now = SystemClock.elapsedRealtime(); val held = lock; if (held?.isHeld == true && now - acquiredAt < 5 * 60_000L) return; releaseWakeLock(); lock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Antivix:DeviceScanV39").apply { setReferenceCounted(false); acquire(10 * 60_000L) }; acquiredAt = now }
    private fun stopNoticeV39() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }
    /**
     * Release errors are swallowed and lock is cleared either way, so the next renewal always
     * creates a new lock.
     */
    private fun releaseWakeLock() { runCatching { lock?.takeIf { it.isHeld }?.release() }; lock = null }
    private fun notification(state: HomeDeepScanUiState, finished: Boolean): Notification {
        // A pending continuation wins; otherwise a finished run with no stop reason reads "
        // tamamlandı". A finished run with a stop reason, or any unfinished one, reads " sürüyor"
        // or " duraklatıldı" depending on isRunning.
        val suffix = state.result?.takeIf { it.continuationPendingV54 }?.run { " devam kararı bekliyor" } ?: if (finished) if (state.result?.coverageV39?.stopReasonV45.isNullOrEmpty()) " tamamlandı" else if (state.isRunning) " sürüyor" else " duraklatıldı" else if (state.isRunning) " sürüyor" else " duraklatıldı"
        // Checked in order: pending continuation, finished with at least one malicious result,
        // finished, running with its current detail or a default, then paused.
        val text = when { state.result?.continuationPendingV54 == true -> "Bir saat tamamlandı. Taramaya devam etmek için uygulamayı aç."; finished && (state.result?.maliciousCount ?: 0) > 0 -> "Zararlı bulundu. Sonuçları açıp incele."; finished -> "Sonuçları açıp inceleyebilirsin."; state.isRunning -> state.progress.currentDetail.takeIf { it.isNotBlank() } ?: "Uygulamalar hazırlanıyor."; else -> "Uygulamayı açarak taramayı sürdürebilirsin." }
        val builder = Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_search).setContentTitle("Antivix — ${state.scanModeV44.title}$suffix").setContentText(text).setOnlyAlertOnce(true).setOngoing(state.isRunning).setAutoCancel(!state.isRunning)
        packageManager.getLaunchIntentForPackage(packageName)?.let { builder.setContentIntent(PendingIntent.getActivity(this, 39, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
        // percent is scaled to 0–99, so 0.5 shows 50 and 1.0 is capped at 99 while still running;
        // the bar is indeterminate during PREPARING.
        if (state.isRunning) { builder.setProgress(100, (state.progress.percent * 100f).toInt().coerceIn(0, 99), state.progress.phase == HomeScanPhase.PREPARING); val intent = Intent(this, AntivixDeviceScanServiceV39::class.java).setAction(STOP); val pending = PendingIntent.getService(this, 40, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); builder.addAction(Notification.Action.Builder(null, "Durdur", pending).build()) }
        return builder.build()
    }
}
