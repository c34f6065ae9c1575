/*
 * Robolectric Compose tests of HomeActionScreen that start from a saved deep-scan report. plant
 * writes the report into DeviceStoreV39 and hydrates DeviceRuntimeV39, and show then hosts the
 * screen, so plant must run first for the screen to see the report. The tests tap buttons through
 * the compose rule. They then check the messages shown, the activities started for a result, files
 * on disk and the resolved IDs written back into the saved report. The activity is kept in shown
 * so tearDown can destroy it, and freshProcess runs both before each test and after that teardown.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.homescan.DeviceCoverageV39
import com.calteria.cyrven.security.homescan.DeviceJsonV39
import com.calteria.cyrven.security.homescan.DevicePackageIdentityV39
import com.calteria.cyrven.security.homescan.DeviceRuntimeV39
import com.calteria.cyrven.security.homescan.DeviceStoreV39
import com.calteria.cyrven.security.homescan.HomeDeepScanResult
import com.calteria.cyrven.security.homescan.HomeDeepScanStore
import com.calteria.cyrven.security.homescan.HomeFindingKind
import com.calteria.cyrven.security.homescan.HomeFindingTarget
import com.calteria.cyrven.security.homescan.HomeScanCategoryStats
import com.calteria.cyrven.security.homescan.HomeScanFinding
import com.calteria.cyrven.security.homescan.HomeScanModeV44
import com.calteria.cyrven.security.homescan.HomeScanTestSupport
import com.calteria.cyrven.ui.screens.HomeActionMode
import com.calteria.cyrven.ui.screens.HomeActionScreen
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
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
class HomeRemediationTest {
    /**
     * An empty rule hosts no activity of its own, so finders only see content after show has set
     * it on a ComponentActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var shown: ActivityController<ComponentActivity>? = null

    @Before fun setUp() = HomeScanTestSupport.freshProcess(app)
    /**
     * The safe-call chain skips tests that never built a screen; the activity is destroyed before
     * freshProcess runs again.
     */
    @After fun tearDown() { shown?.pause()?.stop()?.destroy(); HomeScanTestSupport.freshProcess(app) }

    /**
     * setup() takes the activity through create, start and resume before setContent. shown is
     * assigned first, so teardown still finds the activity if setting content throws.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it; it.get().setContent(content = content) }.get()

    /**
     * Fires the node's OnClick semantics action directly, with no scrolling, so the text must
     * already be in the composed tree.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Saves a report as the engine does (last_result with the current stamp) and lets the runtime restore it. */
    private fun plant(result: HomeDeepScanResult) {
        DeviceStoreV39(app).use {
            it.put("state", "last_result", DeviceJsonV39.result(result).put("stamp", DevicePackageIdentityV39.stamp(app)))
        }
        DeviceRuntimeV39.hydrate(app)
        // Waits until the restored report's scanIdV39 matches, so the screen is not shown before
        // the report is in HomeDeepScanStore.
        HomeScanTestSupport.await { HomeDeepScanStore.result.value?.scanIdV39 == result.scanIdV39 }
    }

    /**
     * Every report carries scanIdV39 "scan-1", which is what plant's wait matches on.
     */
    private fun report(findings: List<HomeScanFinding>, coverage: DeviceCoverageV39 = DeviceCoverageV39(), mode: HomeScanModeV44 = HomeScanModeV44.DEEP) =
        HomeDeepScanResult(15, 1_000, 2, 2, 0, HomeScanCategoryStats(), HomeScanCategoryStats(), HomeScanCategoryStats(),
            HomeScanCategoryStats(), HomeScanCategoryStats(), 0, findings, coverage, scanIdV39 = "scan-1", generatedAtV39 = 1L, scanModeV44 = mode)

    /**
     * Sets the shadow AppOpsManager mode for MANAGE_EXTERNAL_STORAGE under this app's uid and
     * package: MODE_ALLOWED grants all-files access and MODE_IGNORED denies it.
     */
    private fun storageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    private fun savedResolvedIds() = DeviceStoreV39(app).use { DeviceJsonV39.result(it.get("state", "last_result")!!).resolvedIdsV54 }

    @Test
    fun cleanUpListsTheFindingsAndRemovalAndUninstallRunToTheirVerifiedOutcome() {
        storageAccess(AppOpsManager.MODE_ALLOWED)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, "dropper.apk")
            .apply { writeText("payload") }
        // Lowercase hex SHA-256 of the file's bytes, two digits per byte; both findings use it as
        // verifiedHashV39.
        val hash = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        val apk = File(app.filesDir, "bad.apk").apply { writeText("apk") }
        val pkg = PackageInfo().apply {
            packageName = "com.example.bad"; firstInstallTime = 1L
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.bad"; sourceDir = apk.path }
        }
        shadowOf(app.packageManager).installPackage(pkg)
        // The identity is read back from the installed package so that the finding's version and
        // identity match the package as installed.
        val installed = DevicePackageIdentityV39.get(app, "com.example.bad")
        val fileFinding = HomeScanFinding("v39:file:${file.path}", "dropper.apk — ZARARLI", "Bilinen zararlı.", HomeFindingKind.MALICIOUS,
            HomeFindingTarget.FILE, path = file.path, canRemediate = true, verifiedHashV39 = hash)
        val appFinding = HomeScanFinding("v39:app:com.example.bad", "Bad — ZARARLI", "Bilinen zararlı.", HomeFindingKind.MALICIOUS,
            HomeFindingTarget.APPLICATION, packageName = "com.example.bad", canRemediate = true, verifiedHashV39 = hash,
            packageVersionV39 = DevicePackageIdentityV39.version(installed), packageIdentityV39 = DevicePackageIdentityV39.identity(installed))
        plant(report(listOf(fileFinding, appFinding)))

        val activity = show { HomeActionScreen(HomeActionMode.SANITIZE, onBack = {}) }
        compose.onNodeWithText("dropper.apk — ZARARLI").assertExists()
        compose.onNodeWithText("Bad — ZARARLI").assertExists()

        // The blanked hash format makes the installed APK's hash "", so the uninstall is refused
        // before Android's uninstaller opens.
        click("Sıradaki uygulamayı kaldır")
        // assertExists throws until the message is composed. runCatching turns that into false, so
        // waitUntil keeps polling for up to 10 seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Uygulama değişmiş veya doğrulanamadı. Önce yeniden tara.").assertExists() }.isSuccess }
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Once the app is gone, its finding is resolved in the saved report.
        shadowOf(app.packageManager).deletePackage("com.example.bad")
        // The same button is tapped again, now with the package deleted from the shadow package
        // manager.
        click("Sıradaki uygulamayı kaldır")
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Uygulama zaten kaldırılmış. Sonuç güncellendi.").assertExists() }.isSuccess }
        // Only the app finding's ID is saved as resolved; the file finding stays open.
        assertEquals(setOf(appFinding.id), savedResolvedIds())

        // The blanked system-path list puts every file outside the removal scope: nothing is deleted.
        click("ARINDIR")
        click("ONAYLA")
        // The summary counts 0 deleted and 1 failed or changed, which matches the single file
        // finding.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("0 dosya silindi ve yokluğu doğrulandı. 1 dosya silinemedi veya değişmiş; bu bulgular listede kaldı.").assertExists() }.isSuccess }
        assertTrue(file.exists())
        // The failed removal leaves the resolved IDs unchanged.
        assertEquals(setOf(appFinding.id), savedResolvedIds())
        compose.onNodeWithText("dropper.apk — ZARARLI").assertExists()
    }

    @Test
    fun storageAccessIsAskedForWhenTheDeepScanCouldNotReadFiles() {
        storageAccess(AppOpsManager.MODE_IGNORED)
        // An empty report whose coverage says a file scan was requested but storage could not be
        // read.
        plant(report(emptyList(), DeviceCoverageV39(storageAvailable = false, fileScanRequestedV44 = true)))
        val activity = show { HomeActionScreen(HomeActionMode.SCAN, onBack = {}) }
        click("Dosya iznini yönet")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The request opens the all-files-access settings page for this package, passed as a
        // package: URI.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        // Access is granted before the result comes back, so anything the screen checks on return
        // sees it allowed.
        storageAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(Intent(request), android.app.Activity.RESULT_OK, null)
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Dosya erişimi açıldı. Dosyaları da kontrol etmek için yeniden tara.").assertExists() }.isSuccess }
    }
}
