package com.calteria.cyrven.theftguard

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockStore
import com.calteria.cyrven.security.theftguard.AntivixVoiceLockService
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth
import com.calteria.cyrven.security.theftguard.TheftGuardVoicePhrase
import com.calteria.cyrven.theftguard.TheftGuardTestDevice.app
import com.calteria.cyrven.ui.screens.theftguard.AntivixDeviceLockSettingsActivity
import com.calteria.cyrven.ui.screens.theftguard.AntivixOwnerLockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceDeviceLockTest {
    private val store get() = AntivixDeviceLockStore(app)
    private val auth = TheftGuardRecoveryAuth(app)

    private fun waitFor(done: () -> Boolean) {
        repeat(200) { if (!done()) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() } }
    }

    @Before
    fun readyForVoice() {
        TheftGuardTestDevice.ready()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        check(auth.consumeSettingsAuthorization(auth.authorizeSettingsAfterOwnerCheck()))
        auth.savePassword("2468")
    }

    @Test
    fun settingsSaveTheCodeAndStartListening() {
        val screen = Robolectric.buildActivity(AntivixDeviceLockSettingsActivity::class.java).setup().get()
        val views = generateSequence(listOf(screen.window.decorView)) { level ->
            level.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
        }.flatten().toList<View>()
        views.filterIsInstance<EditText>().forEach { it.setText("4321") }
        val save = views.filterIsInstance<Button>().first { it.text == "KODU KAYDET" }
        save.performClick()
        // The code is saved on a worker thread; the button comes back once the screen hears of it.
        waitFor { save.isEnabled }
        assertTrue(store.verifyCode("4321"))

        views.filterIsInstance<Switch>().single().isChecked = true
        assertTrue(store.enabled())
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), AntivixVoiceLockService::class.java.name in started)
    }

    @Test
    fun spokenWakeWordAndCodeLockTheDeviceOnlyWithTheRightCode() {
        store.saveCode("4321", auth)
        store.setEnabled(true)
        val service = Robolectric.buildService(AntivixVoiceLockService::class.java).create().get()

        // The code is checked on a worker thread; its answer comes back through the main looper.
        fun say(text: String, answered: (SpeechRecognizer) -> Boolean) {
            // Past the 2 s attempt throttle, the service has its recognizer listening.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            Shadow.extract<ShadowSpeechRecognizer>(recognizer).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            })
            repeat(400) { if (!answered(recognizer)) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
            TheftGuardTestDevice.deliverToOverlayService()
        }

        // A wrong code sends the service back to listening with a new recognizer.
        say("Antivix dört dört dört dört") { heardBy -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== heardBy }
        assertFalse(store.isLocked())
        assertEquals(null, shadowOf(app).nextStartedActivity)
        say("Antivix dört üç iki bir") { shadowOf(app).peekNextStartedService() != null }
        assertTrue(store.isLocked())
        assertEquals(AntivixOwnerLockActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        service.onDestroy()
    }

    @Test
    fun codeSpokenAsACardinalNumberIsRead() {
        assertEquals("1960", TheftGuardVoicePhrase.parse("Antivix bin dokuz yüz altmış"))
    }
}
