/*
 * Robolectric Compose tests of NetworkScreen. wifi() gives the active network Wi-Fi transport and
 * internet capability before the screen is set. The tests then check three things: the connection
 * shown and its saved history row; the start button's path through VPN consent and the
 * notification permission to a started service; and a per-app Wi-Fi toggle that only takes effect
 * in NetworkControllerV34 after a confirmation tap. The host rule registers ComponentActivity in
 * the shadow package manager before the compose rule launches it.
 */
package com.calteria.cyrven.ui.screens.network

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.security.network.AntivixNetworkVpnV34
import com.calteria.cyrven.security.network.NetworkControllerV34
import com.calteria.cyrven.ui.screens.NetworkScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NetworkScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The bare ComponentActivity that hosts the screen is not in the app manifest.
    private val host = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.calteria.cyrven" })
        }
    }
    /**
     * The outer rule's before() runs before the compose rule launches its activity. Reversing the
     * order would launch the activity before it is registered.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun wifi() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Capabilities are attached to cm.activeNetwork, which is the network the screen reads as
        // current.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @Test
    fun checkShowsTheShadowConnectionAndSavesItsHistoryRow() {
        wifi()

        compose.setContent { NetworkScreen() }
        // Polls fetchSemanticsNodes, which does not throw, until "WIFI" is shown, for up to 10
        // seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("WIFI").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("İnternet doğrulandı").assertExists()

        val rows = runBlocking {
            val dao = CyrvenDatabase.getInstance(context).scanHistoryDao()
            var found = dao.getAllScans().first()
            // The row is written in the background, so the DAO is reread up to 50 times, 100 ms
            // apart (about 5 s). The last read is returned even on a miss, so the assert below
            // fails.
            repeat(50) { if (found.none { it.result.contains("Connection: WIFI") }) { Thread.sleep(100); found = dao.getAllScans().first() } }
            found
        }
        assertTrue(rows.any { it.eventType == "NETWORK_CHECK" && it.result.contains("Connection: WIFI") })
    }

    @Test
    fun startButtonWalksConsentAndNotificationsToTheServiceStart() {
        val consent = Intent("android.net.vpn.CONSENT_FOR_TEST")
        // A non-null prepare result makes VpnService.prepare hand back this intent, so the screen
        // has to launch it for consent.
        ShadowVpnService.setPrepareResult(consent)
        compose.setContent { NetworkScreen() }
        compose.onNodeWithText("Korumayı başlat").performScrollTo().performClick()
        compose.waitForIdle()

        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        // Cleared before the result arrives, so a second prepare returns null, meaning consent is
        // already given.
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()

        val permissions = activity.lastRequestedPermission
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), permissions.requestedPermissions.toList())
        // The permission is denied, yet the service is still expected to start below.
        compose.activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitForIdle()

        val started = shadowOf(context).nextStartedService
        assertEquals(AntivixNetworkVpnV34::class.java.name, started.component?.className)
        // The started service is the VPN class with its START action.
        assertEquals(AntivixNetworkVpnV34.START, started.action)
    }

    @Test
    fun cuttingAnAppsWifiAsksFirstThenTheControllerAppliesTheRule() {
        // Clears NetworkControllerV34's static instance by reflection, so get() builds a
        // controller for this test's context and its installed apps.
        NetworkControllerV34::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        wifi()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            // uid 10555 is the uid checked with allowed(); the label "Sohbet" forms the toggle's
            // content description.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; uid = 10555; nonLocalizedLabel = "Sohbet" }
        })
        compose.setContent { NetworkScreen() }
        val toggle = hasContentDescription("Sohbet Wi-Fi erişimi")
        // Waits both for a scrollable list and for the controller to have loaded apps, so the
        // toggle can exist.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() && NetworkControllerV34.get(context).state.value.apps.isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(toggle)
        compose.onNode(toggle).performClick()
        compose.waitForIdle()
        val controller = NetworkControllerV34.get(context)
        // The first tap does not cut access yet: the app is still allowed until the confirming
        // tap.
        assertTrue(controller.allowed(10555))

        compose.onNodeWithText("Kapat").performClick()
        compose.waitForIdle()
        // The confirming tap applies the rule, and uid 10555 is no longer allowed.
        assertFalse(controller.allowed(10555))
    }
}
