/*
 * Checks whether theft protection can run and switches it on or off. The check needs five things:
 * a stored face template, camera permission, a secure system lock, an active device admin and
 * overlay permission. For each missing one there is an intent that opens the matching system
 * screen. Turning protection on or off, or raising an alarm, writes state through
 * TheftGuardPreferences and then tells TheftGuardOverlayService, so the stored state and the
 * running service change together.
 */
package com.calteria.cyrven.security.theftguard

import android.Manifest
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.calteria.cyrven.security.faceguard.FaceGuardStore

class TheftGuardController(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = TheftGuardPreferences(appContext)
    private val faceStore = FaceGuardStore(appContext)
    /**
     * The `!!` makes construction throw NullPointerException if either system service is
     * unavailable.
     */
    private val devicePolicyManager = appContext.getSystemService(DevicePolicyManager::class.java)!!
    private val keyguardManager = appContext.getSystemService(KeyguardManager::class.java)!!
    /**
     * The same component is checked by isDeviceAdminActive and sent in createDeviceAdminIntent, so
     * the grant the user gives is the one the check looks for.
     */
    private val adminComponent = ComponentName(appContext, TheftGuardDeviceAdminReceiver::class.java)

    fun isDeviceAdminActive(): Boolean = devicePolicyManager.isAdminActive(adminComponent)

    fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(appContext)

    fun isSystemLockSecure(): Boolean = keyguardManager.isDeviceSecure

    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun hasFaceGuardTemplate(): Boolean = faceStore.hasTemplate()

    fun createDeviceAdminIntent(): Intent {
        return Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Antivix Fiziksel Koruma, Android kilit ekranındaki başarısız sistem kimlik doğrulama girişimlerini algılamak ve yetkisiz erişimde koruma modunu açmak için bu izni kullanır."
            )
        }
    }

    fun createOverlayPermissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${appContext.packageName}"))

    fun createSecuritySettingsIntent(): Intent = Intent(Settings.ACTION_SECURITY_SETTINGS)

    /**
     * Because `&&` short-circuits, a missing face template stops the check before any permission
     * or system state is queried.
     */
    fun isProtectionReady(): Boolean {
        return hasFaceGuardTemplate() && hasCameraPermission() && isSystemLockSecure() &&
            isDeviceAdminActive() && canDrawOverlays()
    }

    /**
     * When not ready, it returns false and changes neither the enabled flag nor the service;
     * otherwise the flag is saved before the service starts.
     */
    fun enableProtection(): Boolean {
        if (!isProtectionReady()) {
            return false
        }
        prefs.setEnabled(true)
        TheftGuardOverlayService.start(appContext)
        return true
    }

    /**
     * Clearing the threat here means a later enableProtection does not begin with a stale alarm
     * flag.
     */
    fun disableProtection() {
        prefs.setEnabled(false)
        prefs.clearThreat()
        TheftGuardOverlayService.stop(appContext)
    }

    /**
     * The reason and timestamp are stored first, then passed on to the overlay service.
     */
    fun triggerAlarm(reason: String) {
        prefs.markThreat(reason)
        TheftGuardOverlayService.reportExternalThreat(appContext, reason)
    }

    fun notificationPermissionGranted(): Boolean {
        // Below API 33 the notification permission is not requested at runtime, so the result is
        // always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
}
