package com.calteria.cyrven.theftguard

import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.calteria.cyrven.security.theftguard.TheftGuardBootReceiver
import com.calteria.cyrven.security.theftguard.TheftGuardDeviceAdminReceiver
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import com.calteria.cyrven.security.theftguard.TheftGuardPreferences
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth
import com.calteria.cyrven.theftguard.TheftGuardTestDevice.app
import com.calteria.cyrven.ui.screens.SettingsScreenHost
import com.calteria.cyrven.ui.screens.theftguard.PhysicalProtectionScreen
import com.calteria.cyrven.ui.screens.theftguard.TheftGuardAlarmScreenView
import com.calteria.cyrven.ui.screens.theftguard.TheftGuardRecoveryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TheftGuardFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val prefs get() = TheftGuardPreferences(app)

    private fun alarmViews() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TheftGuardAlarmScreenView>()

    @Test
    fun settingsShowsProtectionStateAndOpensIt() {
        var opened = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { SettingsScreenHost(onOpenPhysicalProtection = { opened = true }, onBack = {}) }
        compose.onNodeWithText("Kapalı").assertExists()
        prefs.setEnabled(true)
        compose.onNodeWithText("Açık").assertExists()
        compose.onNodeWithText("Fiziksel Koruma").performClick()
        assertTrue(opened)
    }

    @Test
    fun turningProtectionOnWhenReadyEnablesItAndStartsTheOverlayService() {
        TheftGuardTestDevice.ready()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { PhysicalProtectionScreen(onBack = {}) }
        compose.onNodeWithContentDescription("Fiziksel Koruma").performClick()
        compose.waitForIdle()
        assertTrue(prefs.isEnabled())
        assertEquals(TheftGuardOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNodeWithText("Koruma açık").assertExists()
    }

    @Test
    fun reenrollingAStoredFaceAsksForTheOwnersFaceFirst() {
        TheftGuardTestDevice.ready()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PhysicalProtectionScreen(onBack = {}) }
        compose.onNodeWithText("Yüz kaydı").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.getBooleanExtra("face_guard_return_result_only", false))
    }

    @Test
    fun failedUnlockReportedToTheDeviceAdminShowsTheAlarmScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        val failed = Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).putExtra(Intent.EXTRA_USER, Process.myUserHandle())
        TheftGuardDeviceAdminReceiver().onReceive(app, failed)
        assertFalse("guard off: no alarm", prefs.isAlarmActive())

        prefs.setEnabled(true)
        TheftGuardDeviceAdminReceiver().onReceive(app, failed)
        TheftGuardTestDevice.deliverToOverlayService()
        assertTrue(prefs.isAlarmActive())
        assertEquals(1, alarmViews().size)
    }

    @Test
    fun recoveryPinClearsTheAlarmOnlyWhenCorrect() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs.setEnabled(true)
        prefs.markThreat("test")
        TheftGuardRecoveryAuth(app).apply {
            check(consumeSettingsAuthorization(authorizeSettingsAfterOwnerCheck()))
            savePassword("2468")
            saveOptions(manual = true, voice = false)
        }
        val service = TheftGuardTestDevice.deliverToOverlayService()

        fun enterPin(pin: String) {
            assertTrue(TheftGuardRecoveryActivity.launch(app, false))
            val screen = Robolectric.buildActivity(TheftGuardRecoveryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val views = generateSequence(listOf(screen.window.decorView)) { level ->
                level.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
            }.flatten().toList<View>()
            views.filterIsInstance<EditText>().single().setText(pin)
            val open = views.filterIsInstance<Button>().first { it.text == "KORUMAYI AÇ" }
            open.performClick()
            // The PIN is checked on a worker thread; the button comes back once the screen has the answer.
            repeat(200) { if (!open.isEnabled) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() } }
            TheftGuardTestDevice.deliverToOverlayService(service)
        }

        enterPin("1111")
        assertTrue(prefs.isAlarmActive())
        enterPin("2468")
        assertFalse(prefs.isAlarmActive())
        assertTrue(alarmViews().isEmpty())
    }

    @Test
    fun bootRestartsTheGuardOnlyWhenProtectionIsOn() {
        TheftGuardTestDevice.ready()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(app.packageManager.queryBroadcastReceivers(boot.setPackage(app.packageName), 0)
            .any { it.activityInfo.name == TheftGuardBootReceiver::class.java.name })
        TheftGuardBootReceiver().onReceive(app, boot)
        assertEquals(null, shadowOf(app).nextStartedService)

        prefs.setEnabled(true)
        TheftGuardBootReceiver().onReceive(app, boot)
        assertEquals(TheftGuardOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
