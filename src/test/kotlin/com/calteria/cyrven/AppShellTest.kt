package com.calteria.cyrven

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheSixTabsAndSettingsOpensFromTheBar() {
        listOf("Ana", "Uygulamalar", "Tara", "Ağ", "Geçmiş", "Ayarlar").forEach { label ->
            app.onNodeWithText(label, useUnmergedTree = true).assertExists()
        }
        app.onNodeWithText("Ayarlar", useUnmergedTree = true).performClick()
        app.waitForIdle()
        app.onNodeWithText("Fiziksel Koruma", useUnmergedTree = true).assertExists()
    }
}
