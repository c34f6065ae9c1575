/*
 * Robolectric tests of MovementControllerV35 storage and notifications. Events go through feed,
 * which sets a connection state, runs the given calls, flushes and waits for a total incident
 * count. restarted drops the singleton so that the next get() reloads from storage. The tests
 * check that incidents survive that reload and that a plain-HTTP incident posts no notification
 * while a bad-address incident does. They also check that the notification opens
 * AntivixMovementReportActivityV35 and that turning notifications off is kept after a reload.
 * Notifications are read from Robolectric's shadow NotificationManager.
 */
package com.calteria.cyrven.security.behavior

import com.calteria.cyrven.FakeAndroidKeyStore
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovementControllerV35Test {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() { FakeAndroidKeyStore.install(); resetMovementControllerV35() }
    @After fun tearDown() = resetMovementControllerV35()

    /** Feeds events as NetworkControllerV34 does while the guard is on, and waits for the tick. */
    private fun feed(count: Int, events: MovementControllerV35.() -> Unit): MovementControllerV35 =
        MovementControllerV35.get(context).apply {
            // The awaited count is the total of stored incidents, including those from earlier
            // feeds in the same test.
            connectionState(true, false, "", true, "WIFI")
            events()
            flush()
            awaitMovementV35 { state.value.incidents.size == count }
        }

    private fun restarted(): MovementControllerV35 {
        resetMovementControllerV35()
        // Waiting until loading ends makes state hold the incidents read from storage.
        return MovementControllerV35.get(context).apply { awaitMovementV35 { !state.value.loading } }
    }

    @Test
    fun fedEventsBecomeStoredIncidentsThatSurviveANewController() {
        val before = feed(3) {
            blocked(10123, "bad.example", true, false, "Test listesi", "bad.example", "Kimlik avı")
            blocked(10123, "plain.example", false, true, "", "", "")
            exposedCredentials(10123, "plain.example", setOf("Authorization", "Cookie"))
        }.state.value.incidents

        // Three event calls give three incidents of three different kinds. The restarted
        // controller must load the same set, compared without regard to order.
        assertEquals(setOf(MovementKindV35.BAD_ADDRESS, MovementKindV35.PLAIN_HTTP, MovementKindV35.CLEARTEXT_AUTH), before.map { it.kind }.toSet())
        assertEquals(before.toSet(), restarted().state.value.incidents.toSet())
    }

    @Test
    fun onlyNotifyingKindsPostANotificationThatOpensTheReport() {
        // With the permission granted, only the incident kind decides whether a notification is
        // posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        feed(1) { blocked(10123, "plain.example", false, true, "", "", "") }
        assertTrue(notifications.isEmpty())

        // The count is 2 because the plain-HTTP incident from the first feed is still stored.
        val bad = feed(2) { blocked(10123, "bad.example", true, false, "Test listesi", "bad.example", "Kimlik avı") }
            .state.value.incidents.single { it.kind == MovementKindV35.BAD_ADDRESS }
        // The saved intent behind the notification's content PendingIntent names the report
        // activity and carries the incident id.
        val opened = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(AntivixMovementReportActivityV35::class.java.name, opened.component?.className)
        assertEquals(bad.id, opened.getStringExtra("antivix_movement_report"))
    }

    @Test
    fun notificationsTurnedOffStayOffAfterRestart() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MovementControllerV35.get(context).apply {
            awaitMovementV35 { !state.value.loading }
            // The wait makes sure the setting has reached state before the reload.
            setNotifications(false)
            awaitMovementV35 { !state.value.notifications }
        }

        assertFalse(restarted().state.value.notifications)
        // Even with the permission granted, a bad address posts nothing once notifications were
        // turned off and the controller was reloaded.
        feed(1) { blocked(10123, "bad.example", true, false, "Test listesi", "bad.example", "Kimlik avı") }
        assertTrue(notifications.isEmpty())
    }
}
