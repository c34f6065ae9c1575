package com.calteria.cyrven.ui.screens.scan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The bare ComponentActivity that hosts the screens is not in the app manifest.
    private val host = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.calteria.cyrven" })
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun dropDatabase() {
        // CyrvenDatabase is a process-wide singleton; each test gets a fresh application.
        val field = CyrvenDatabase::class.java.getDeclaredField("Instance").apply { isAccessible = true }
        (field.get(null) as CyrvenDatabase?)?.close()
        // The instance is closed before the field is cleared; the nullable cast skips tests that
        // never opened the database.
        field.set(null, null)
    }

    /**
     * Lowercase hex with two digits per byte, the form the screens print after "SHA-256:".
     */
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** Opens the picker from the screen and answers its intent with [file]. */
    private fun pick(file: File, button: String) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // The picker result is RESULT_OK with the file's Uri as data, as a document picker returns
        // it.
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun awaitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun historyRow(condition: (ScanHistoryEntity) -> Boolean): ScanHistoryEntity = runBlocking {
        val dao = CyrvenDatabase.getInstance(context).scanHistoryDao()
        var rows = dao.getAllScans().first()
        // Rereads up to 100 times, 50 ms apart. If the row never appears, first(condition) throws
        // and the test fails.
        repeat(100) { if (rows.none(condition)) { Thread.sleep(50); rows = dao.getAllScans().first() } }
        rows.first(condition)
    }

    @Test
    fun pickedApkEndsInTheSummaryWithHashVerdictAndHistoryRow() {
        val apk = File(context.cacheDir, "fixture.apk").also { out ->
            javaClass.getResourceAsStream("/apk/fixture-v1v2v3.apk")!!.use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        val vm = ScanViewModel(context)
        compose.setContent { ApkScanScreen(onBack = {}, vm = vm) }

        pick(apk, "APK Seç ve Tara")
        awaitText("SHA-256: ${sha256(apk)}")
        // The hash line can appear before the threat report is done, so this waits for the report
        // as well.
        compose.waitUntil(30_000) { !vm.uiState.value.isReportGenerating && vm.uiState.value.threatReport != null }

        // The expected summary is computed from the same state the screen used, and then checked
        // against both a fixed title and the screen.
        val summary = summarizeApkV24(apkSnapshotV24(vm.uiState.value))
        // RECEIVE_SMS in the fixture's manifest: every check ran, the permission asks for review.
        assertEquals("Dikkat gerektiriyor", summary.title)
        compose.onNodeWithText(summary.title).assertExists()
        compose.onNodeWithText("Erişim: mesajlar").assertExists()
        // Matches a substring, since the label is only part of a longer line.
        compose.onNodeWithText("Fixture • 1.2", substring = true).assertExists()
        val row = historyRow { it.eventType == "APK_SCAN" }
        assertEquals(sha256(apk), row.sha256)
    }

    @Test
    fun nonApkFileShowsTheFileScanResult() {
        val text = File(context.cacheDir, "notes.txt").also { it.writeText("plain notes, nothing else") }
        val vm = ScanViewModel(context)
        compose.setContent { ApkScanScreen(onBack = {}, vm = vm) }

        pick(text, "APK Seç ve Tara")
        awaitText("DOSYA TARAMASI")
        awaitText("SHA-256: ${sha256(text)}")
        // The expected score line is built from the state's score and risk level name.
        val score = vm.uiState.value.scoreResult!!
        compose.onNodeWithText("Güvenlik skoru: ${score.score}/100 • ${score.riskLevel.name}").assertExists()
        assertEquals("FILE_SCAN", historyRow { it.fileName == "notes.txt" }.eventType)
    }

    @Test
    fun detailScreenRunsTheCheckupAndShowsItsScore() {
        val vm = ScanViewModel(context)
        compose.setContent { ScanDetailScreen(mode = ScanMode.DEVICE, onBack = {}, vm = vm) }

        compose.onNodeWithText("Güvenlik kontrolünü başlat").performClick()
        // Waits both for a result and for scanning to stop.
        compose.waitUntil(30_000) { vm.uiState.value.securityCheckupResult != null && !vm.uiState.value.isDeviceSecurityScanning }
        val checkup = vm.uiState.value.securityCheckupResult!!
        awaitText("Checkup skoru: ${checkup.overallScore}/100")
        assertEquals(checkup.overallScore, historyRow { it.eventType == "SECURITY_CHECKUP" }.checkupScore)
    }

    @Test
    fun landingCardOpensTheDeviceDetailRoute() {
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "scan") {
                composable("scan") { ScanScreen(nav, onDeviceClick = {}) }
                // The device route shows a plain marker text, so the test checks only that
                // navigation happens.
                composable(ScanRoutes.DEVICE) { Text("device detail") }
            }
        }
        // Scrolls the lazy list to the card first, since an item off screen may not be composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kontrolü Aç"))
        compose.onNodeWithText("Kontrolü Aç").performClick()
        awaitText("device detail")
    }
}
