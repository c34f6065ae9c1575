package com.calteria.cyrven.theftguard

import com.calteria.cyrven.FakeAndroidKeyStore
import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.faceguard.FaceGuardLocalFeatures
import com.calteria.cyrven.security.faceguard.FaceGuardStore
import com.calteria.cyrven.security.theftguard.TheftGuardDeviceAdminReceiver
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/**
 * Test device for the theft guard: an in-memory "AndroidKeyStore" (the JVM has none) so the face
 * template can be stored, and the system states the guard checks (camera, secure lock, device
 * admin, overlay permission).
 */
object TheftGuardTestDevice {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Owner face stored, camera granted, secure lock screen, device admin active, overlay allowed. */
    fun ready() {
        FakeAndroidKeyStore.install()
        val descriptor = FloatArray(FaceGuardLocalFeatures.DIMENSION).also { d ->
            for (block in 0 until d.size / FaceGuardLocalFeatures.BINS) d[block * FaceGuardLocalFeatures.BINS] = 1f
        }
        FaceGuardStore(app).saveTemplate(List(9) { descriptor }, 0.85f, List(9) { 0f }, List(9) { 0f })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, TheftGuardDeviceAdminReceiver::class.java))
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Intents the code started for the overlay service so far, delivered to one running service. */
    fun deliverToOverlayService(service: ServiceController<TheftGuardOverlayService>? = null): ServiceController<TheftGuardOverlayService> {
        val controller = service ?: Robolectric.buildService(TheftGuardOverlayService::class.java).create()
        var id = 0
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == TheftGuardOverlayService::class.java.name) controller.withIntent(intent).startCommand(0, ++id)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }
}
