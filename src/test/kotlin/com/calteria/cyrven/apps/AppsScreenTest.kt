package com.calteria.cyrven.apps

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.ui.screens.AppsScreen
import com.calteria.cyrven.ui.screens.AppsViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsScreenTest {
    private val compose = createComposeRule()

    /** The rule's ComponentActivity comes from a library manifest, which the build does not merge. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: AppsViewModel

    @Before
    fun showScannedApps() {
        val packages = installTestApps(context)
        compose.setContent {
            vm = viewModel()
            AppsScreen()
        }
        settle { !vm.uiState.value.isLoading && !vm.uiState.value.isIncrementalScanning }
        vm.viewModelScope.launch { vm.scanWithoutPolicyFilter(packages, publishToUi = true) }
        settle { vm.uiState.value.scanStatus?.startsWith("Hızlı tarama tamamlandı") == true }
    }

    /** The view model resumes on the main looper, which Robolectric runs only when told to. */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    private fun row(label: String): List<String> {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        return compose.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
            .takeLast(5) // label, package, status, score, band; an icon letter may come first
    }

    @Test
    fun listShowsEachAppWithItsScoreAndSearchNarrowsIt() {
        // No quick check completes (the APK paths count as system paths), so every score stops at
        // the cap of 50 for an unfinished check; the risky permissions show in the detail.
        assertEquals(listOf("Notes", "com.example.notes", "Sonuç yok", "50", "ELEVATED EXPOSURE"), row("Notes"))
        assertEquals(listOf("Calculator", "com.example.calc", "Sonuç yok", "50", "ELEVATED EXPOSURE"), row("Calculator"))
        assertEquals(listOf("Sms Spy", RISKY, "Sonuç yok", "50", "ELEVATED EXPOSURE"), row("Sms Spy"))

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNode(hasSetTextAction()).performTextInput("sms")
        compose.waitForIdle()
        row("Sms Spy")
        compose.onNodeWithText("Notes").assertDoesNotExist()
        compose.onNodeWithText("Calculator").assertDoesNotExist()
    }

    @Test
    fun detailOpensForTheTappedAppAndCloses() {
        row("Sms Spy")
        compose.onNodeWithText("Sms Spy").performClick()
        compose.waitForIdle()
        assertEquals(RISKY, vm.uiState.value.selectedApp?.packageName)
        val detail = compose.onNode(hasScrollToIndexAction())
        // The privacy driver of the score is READ_SMS's sensitivity.
        detail.performScrollToNode(hasText("Güvenlik puanı 50/100"))
        compose.onNodeWithText("90/100").assertExists()
        listOf(
            "Mesajlar: Mesajlarını okuyabilir ve mesaj gönderebilir.",
            "Mikrofon: Ses kaydı yapabilir.",
            "Saldırı yüzeyi • 0/100",
            "Bütünlük",
            "Static Behavior Intelligence",
            "Tehdit değerlendirmesi",
        ).forEach { detail.performScrollToNode(hasText(it)) }

        detail.performScrollToIndex(0)
        compose.onNodeWithText("Kapat").performClick()
        compose.waitForIdle()
        assertNull(vm.uiState.value.selectedApp)
        row("Notes")
    }
}
