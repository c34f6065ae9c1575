/*
 * Checks the timeline screen against the Room-backed history repository. Rows inserted before the
 * content is set must appear newest first. The per-row delete removes a row, and the delete-all
 * button clears the history, both on screen and in the database. composeRuleFor registers the
 * activity that hosts the screen and closes the database singleton after each test. The tall
 * screen qualifier gives every inserted row room to be laid out.
 */
package com.calteria.cyrven.history

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.ui.screens.TimelineScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TimelineHistoryTest {
    private val compose = historyComposeRule()

    @get:Rule
    val rules = composeRuleFor(compose)

    /**
     * Lazy, so the database opens only in the test body, after the rule chain has started.
     */
    private val repository by lazy {
        ScanHistoryRepository(CyrvenDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>()).scanHistoryDao())
    }

    @Test
    fun insertedEventsShowNewestFirstAndDeleteRemovesOne() {
        runBlocking {
            // The event at 2000 ms is the newer one and must be listed first.
            repository.insertScan(event(1_000L, "File Security Scan"))
            repository.insertScan(event(2_000L, "Network Security Check", eventType = "NETWORK_CHECK"))
        }
        compose.setContent { TimelineScreen(onOpenReports = {}) }

        val texts = compose.awaitTexts { "Network Security Check" in it && "File Security Scan" in it }
        // Compares positions in layout order, so the newer title must come before the older one.
        assertTrue(texts.indexOf("Network Security Check") < texts.indexOf("File Security Scan"))

        // The first "Sil" belongs to the newest row.
        compose.onAllNodesWithText("Sil")[0].performClick()
        val after = compose.awaitTexts { "Network Security Check" !in it }
        assertTrue("File Security Scan" in after)
        // Reads the database itself, so the row is really gone and not just hidden on screen.
        assertEquals(listOf("File Security Scan"), runBlocking { repository.getAllScans().first() }.map { it.title })
    }

    @Test
    fun deleteAllEmptiesTheHistory() {
        runBlocking {
            repository.insertScan(event(1_000L, "File Security Scan"))
            repository.insertScan(event(2_000L, "APK Security Scan", eventType = "APK_SCAN"))
        }
        compose.setContent { TimelineScreen(onOpenReports = {}) }
        compose.awaitTexts { "APK Security Scan" in it }

        compose.onNodeWithText("Tümünü sil").performClick()
        // The empty-state text appears only once every row is gone.
        compose.awaitTexts { "Henüz kayıtlı tarama yok." in it }
        assertEquals(0, runBlocking { repository.getAllScans().first() }.size)
    }
}
