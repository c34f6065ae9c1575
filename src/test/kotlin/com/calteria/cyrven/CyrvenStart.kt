package com.calteria.cyrven

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.homescan.AntivixDeviceScanServiceV39
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start: runs the app under Robolectric (the host), shows MainActivity and writes what it shows
 * to target/screens/, taps each bottom tab and writes one screenshot per tab, then runs a quick
 * device scan from the home HUD and writes its result screen.
 * Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CyrvenStart {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun start() {
        // Android's part that Robolectric leaves out: a key store, the manifest's content
        // providers (the startup provider initialises WorkManager) and shared storage.
        FakeAndroidKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ShadowEnvironment.addExternalDir("emulated")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        shot(activity, "0-home")
        listOf("Uygulamalar", "Tara", "Ağ", "Geçmiş", "Ayarlar", "Ana").forEachIndexed { index, tab ->
            compose.onNodeWithText(tab, useUnmergedTree = true).performClick()
            compose.waitForIdle()
            shot(activity, "${index + 1}-$tab")
        }
        compose.onNodeWithText("TARA").performClick()
        compose.onNodeWithText("Hızlı tarama").performClick()
        compose.onNodeWithText("TARAMAYI BAŞLAT").performClick()
        // Robolectric records a started service but runs none: hand the intent to the service.
        val intent = generateSequence { shadowOf(application).nextStartedService }
            .first { it.component?.className == AntivixDeviceScanServiceV39::class.java.name }
        Robolectric.buildService(AntivixDeviceScanServiceV39::class.java, intent).create().startCommand(0, 1)
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Güvenlik puanı", substring = true).fetchSemanticsNodes().isNotEmpty() }
        shot(activity, "7-device-scan")
    }

    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
