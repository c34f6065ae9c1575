/*
 * Runs briefly in the foreground to pass on a scan request. It posts a low-importance
 * notification. On ACTION_STOP it pauses DeviceRuntimeV39, and for any other intent, including
 * null, it starts AntivixDeviceScanServiceV39. In every case it leaves the foreground and stops
 * itself within the same call. The companion's start skips this service and starts the scan
 * service directly.
 */
package com.calteria.cyrven.security.homescan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Start/stop facade for Home; the scan itself runs in AntivixDeviceScanServiceV39.
 */
class HomeDeepScanBackgroundService : AntivixScanTimeoutCompatV39() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Antivix cihaz taraması", NotificationManager.IMPORTANCE_LOW)
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_search)
                .setContentTitle("Antivix cihaz taraması")
                .setContentText("Tarama bağlantısı açılıyor.")
                .build()
            // The overload that takes a foreground service type is called only on Android Q and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7401, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(7401, notification)
            }
            if (intent?.action == ACTION_STOP) {
                DeviceRuntimeV39.pause()
            } else {
                AntivixDeviceScanServiceV39.start(this)
            }
        } catch (e: Exception) {
            // An exception from the notification setup or the hand-off is reported as a start
            // failure and is not rethrown.
            DeviceRuntimeV39.startFailed("Tarama servisi başlatılamadı. Yeniden dene.")
        } finally {
            // Runs on success and on failure, and stopSelfResult stops the service only if startId
            // is still the latest start request.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
        }
        return Service.START_NOT_STICKY
    }

    /**
     * On a platform foreground timeout the service only stops, and no scan state is changed here.
     */
    override fun onPlatformTimeoutV39(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.calteria.cyrven.action.START_HOME_DEEP_SCAN"
        const val ACTION_STOP = "com.calteria.cyrven.action.STOP_HOME_DEEP_SCAN"
        private const val CHANNEL = "antivix_home_deep_scan"

        /**
         * Reports DeviceRuntimeV39's activity, not whether this short-lived service is running.
         */
        fun isServiceAlive(): Boolean = DeviceRuntimeV39.active()

        fun start(context: Context) {
            AntivixDeviceScanServiceV39.start(context)
        }

        fun stop(context: Context) {
            DeviceRuntimeV39.pause()
            context.stopService(Intent(context, HomeDeepScanBackgroundService::class.java))
        }
    }
}
