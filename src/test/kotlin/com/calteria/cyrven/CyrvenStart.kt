package com.calteria.cyrven

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app under Robolectric (the host), shows MainActivity and writes what it shows
 * to target/screens/, then taps each bottom tab and writes one screenshot per tab.
 * Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CyrvenStart {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        shot("0-home")
        listOf("Uygulamalar", "Tara", "Ağ", "Geçmiş", "Ayarlar", "Ana").forEachIndexed { index, tab ->
            app.onNodeWithText(tab, useUnmergedTree = true).performClick()
            app.waitForIdle()
            shot("${index + 1}-$tab")
        }
    }

    private fun shot(name: String) {
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
