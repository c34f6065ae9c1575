package com.calteria.cyrven.security.homescan

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calteria.cyrven.security.home.HomeSecurityStore
import com.calteria.cyrven.ui.screens.HomeScreen
import com.calteria.cyrven.ui.screens.homescan.HomeDeepScanScreen
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HomeDeviceScanTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    @Before fun setUp() = HomeScanTestSupport.freshProcess(app)
    @After fun tearDown() { shown.forEach { it.pause().stop().destroy() }; HomeScanTestSupport.freshProcess(app) }

    private fun show(content: @Composable () -> Unit) {
        shown.forEach { it.pause().stop().destroy() }; shown.clear()
        shown += Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }
    }

    private fun installUserApp(name: String) {
        val apk = File(app.filesDir, "$name.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; sourceDir = apk.path; flags = 0 }
        })
    }

    @Test
    fun quickScanFromTheScreenRunsTheServiceAndEngineToASavedResultTheHudShows() {
        installUserApp("com.example.sideloaded")
        show { HomeDeepScanScreen(onBack = {}) }
        compose.onNodeWithText("Hızlı tarama").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("TARAMAYI BAŞLAT").performSemanticsAction(SemanticsActions.OnClick)
        val intent = shadowOf(app).nextStartedService
        assertEquals(AntivixDeviceScanServiceV39::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(AntivixDeviceScanServiceV39::class.java, intent).create().startCommand(0, 1).get()
        HomeScanTestSupport.await { DeviceRuntimeV39.state.value.let { !it.isRunning && it.result != null } }
        HomeScanTestSupport.await { shadowOf(service).isStoppedBySelf }

        val result = DeviceRuntimeV39.state.value.result!!
        assertEquals(HomeScanModeV44.QUICK, result.scanModeV44)
        // The blanked partition list in AntivixDevicePolicyV39 makes every app a system app, so
        // the installed app is counted as excluded and nothing is analysed.
        assertEquals(0, result.totalItems)
        assertTrue(result.coverageV39.systemAppsExcluded >= 1)
        DeviceStoreV39(app).use { store ->
            assertEquals(result.scanIdV39, store.get("state", "last_result")!!.getString("scanId"))
            assertFalse(store.get("state", "checkpoint")!!.getBoolean("pending"))
        }
        compose.onNodeWithText("İncelenecek öğe bulunamadı").assertExists()

        show { HomeScreen(onOpenScan = {}, onOpenSanitize = {}, onOpenSettings = {}, videoHostedV54 = true) }
        compose.onNodeWithText(result.score.toString()).assertExists()
        compose.onNodeWithText("YENİDEN TARA").assertExists()
    }

    @Test
    fun aDeviceCheckThatReadsItsValueIsMarkedAvailable() {
        val checks = DeviceChecksV39.run(app) {}
        assertTrue(checks.first { it.id == "usb_debugging" }.available)
    }

    @Test
    fun durdurOnTheScreenPausesTheScanAndKeepsItsCheckpoint() {
        show { HomeDeepScanScreen(onBack = {}) }
        HomeScanTestSupport.await { !HomeSecurityStore.snapshot.value.isRestoringV46 }
        // A helper thread holds the rules lock, which keeps the engine at its first step, so the
        // scan is still running when the user stops it.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val holder = thread { synchronized(AntivixDeviceRulesV39) { held.countDown(); release.await() } }
        held.await()
        try {
            compose.onNodeWithText("TARAMAYI BAŞLAT").performSemanticsAction(SemanticsActions.OnClick)
            Robolectric.buildService(AntivixDeviceScanServiceV39::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            assertTrue(DeviceRuntimeV39.state.value.isRunning)
            compose.onNodeWithText("Durdur").performSemanticsAction(SemanticsActions.OnClick)
            assertFalse(DeviceRuntimeV39.state.value.isRunning)
        } finally {
            release.countDown()
            holder.join()
        }
        val stopped = "Tarama durduruldu. Başlatarak sürdürebilirsin."
        HomeScanTestSupport.await { DeviceRuntimeV39.state.value.errorMessage?.contains("Kayıtlı sonuç") == true }
        assertTrue(DeviceRuntimeV39.state.value.errorMessage!!.startsWith(stopped))
        DeviceStoreV39(app).use { store ->
            val checkpoint = store.get("state", "checkpoint")!!
            assertTrue(checkpoint.getBoolean("pending"))
            assertEquals(stopped, checkpoint.getString("reason"))
        }
    }

    @Test
    fun aNewHomeScreenRestoresTheSavedResult() {
        val saved = runBlocking { HomeDeepScanEngine(app).scanControlledV45(HomeScanModeV44.QUICK, DeviceScanControlV45()) {} }
        HomeScanTestSupport.freshProcess(app)
        assertFalse(HomeSecurityStore.snapshot.value.scanned)

        show { HomeScreen(onOpenScan = {}, onOpenSanitize = {}, onOpenSettings = {}, videoHostedV54 = true) }
        HomeScanTestSupport.await { HomeSecurityStore.snapshot.value.scanned }
        assertEquals(saved.scanIdV39, HomeDeepScanStore.result.value?.scanIdV39)
        compose.onNodeWithText(saved.score.toString()).assertExists()
    }

    @Test
    fun theScheduledDeltaWorkerHandlesANewDownload() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        val download = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, "invoice.pdf")
            .apply { writeBytes("%PDF-1.4\n".toByteArray()) }
        show { HomeDeepScanScreen(onBack = {}) }
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("antivix_delta_scan_periodic").get().size)

        HomeDeepScanDeltaScheduler.enqueueImmediate(app)
        HomeScanTestSupport.await { work.getWorkInfosForUniqueWork("antivix_delta_scan_immediate").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        // The blanked partition list makes the download a system path: no finding, no notice.
        assertNull(HomeDeepScanEngine(app).scanSingleFile(download) { true })
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun deepScanExcludesEverySharedStorageEntryUnderTheBlankedPartitionList() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        listOf("a.apk", "b.pdf", "c.sh").forEach { File(root, it).writeText("x") }
        val result = runBlocking { HomeDeepScanEngine(app).scanControlledV45(HomeScanModeV44.DEEP, DeviceScanControlV45()) {} }
        assertTrue(result.coverageV39.storageAvailable)
        assertEquals(root.listFiles()!!.size, result.coverageV39.systemDirectoriesExcluded)
        assertEquals(0, result.totalItems)
    }

    @Test
    fun aScanStoppedAtTheOneHourLimitAsksToContinueAndContinuesInTheSameMode() {
        val expired = DeviceScanControlV45(clock = { 0L }, limit = 0L)
        val saved = runBlocking { HomeDeepScanEngine(app).scanControlledV45(HomeScanModeV44.QUICK, expired) {} }
        assertEquals(DeviceContinuationV54.TIME_LIMIT_REASON, saved.coverageV39.stopReasonV45)
        assertTrue(saved.continuationPendingV54)

        show { com.calteria.cyrven.ui.screens.homescan.DeviceScanContinuationPromptV54() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Taramaya devam edilsin mi?")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Devam et").performSemanticsAction(SemanticsActions.OnClick)
        HomeScanTestSupport.await { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(AntivixDeviceScanServiceV39::class.java.name, intent.component?.className)
        assertEquals(HomeScanModeV44.QUICK.name, intent.getStringExtra("com.calteria.cyrven.DEVICE_SCAN_MODE_V44"))
        DeviceStoreV39(app).use { assertFalse(DeviceJsonV39.result(it.get("state", "last_result")!!).continuationPendingV54) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Taramaya devam edilsin mi?")).fetchSemanticsNodes().isEmpty() }
    }
}
