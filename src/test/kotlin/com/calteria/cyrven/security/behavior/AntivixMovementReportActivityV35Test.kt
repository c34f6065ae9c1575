/*
 * Robolectric test of the movement report activity against the real MovementControllerV35
 * singleton and its storage. A blocked-address event is fed to the controller, and the activity is
 * launched with the incident's id in the antivix_movement_report extra. Its review and clear
 * buttons are then pressed. Each action is checked twice: in the controller state with
 * awaitMovementV35 and on screen with compose.waitUntil, because both update asynchronously. setUp
 * installs FakeAndroidKeyStore and resets the controller, and tearDown resets it again so no
 * instance is left for the next test.
 */
package com.calteria.cyrven.security.behavior

import com.calteria.cyrven.FakeAndroidKeyStore
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AntivixMovementReportActivityV35Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() { FakeAndroidKeyStore.install(); resetMovementControllerV35() }
    @After fun tearDown() = resetMovementControllerV35()

    @Test
    fun reportShowsTheIncidentAndReviewAndClearReachTheStore() {
        val movements = MovementControllerV35.get(context).apply {
            // The connection state is set before the event, and flush pushes the queued event to
            // the controller. The wait then holds until exactly one incident exists.
            connectionState(true, false, "", true, "WIFI")
            blocked(10123, "bad.example", true, false, "Test listesi", "bad.example", "Kimlik avı")
            flush()
            awaitMovementV35 { state.value.incidents.size == 1 }
        }
        val incident = movements.state.value.incidents.single()
        ActivityScenario.launch<AntivixMovementReportActivityV35>(
            Intent(context, AntivixMovementReportActivityV35::class.java).putExtra("antivix_movement_report", incident.id)
        ).use {
            compose.onNodeWithText(incident.title).assertExists()
            compose.onNodeWithText("Adres: bad.example").assertExists()

            // performScrollTo brings the button into view before the click.
            compose.onNodeWithText("İncelendi olarak işaretle").performScrollTo().performClick()
            awaitMovementV35 { movements.state.value.incidents.single().reviewed }
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("İncelendi") == 1 }

            compose.onNodeWithText("Raporları temizle").performScrollTo().performClick()
            awaitMovementV35 { movements.state.value.incidents.isEmpty() }
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(incident.title) == 0 }
        }
        // A reset followed by a new controller that loads from storage shows that the clear was
        // stored, not only removed from memory.
        resetMovementControllerV35()
        MovementControllerV35.get(context).apply {
            awaitMovementV35 { !state.value.loading }
            assertTrue(state.value.incidents.isEmpty())
        }
    }
}

/**
 * Counts semantics nodes whose text equals the given text; it reaches zero once the text is gone.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
