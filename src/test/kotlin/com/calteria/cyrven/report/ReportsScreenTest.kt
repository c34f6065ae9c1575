/*
 * Robolectric tests for the history reports. Three scans are written through ScanHistoryRepository
 * into the app database, then ReportsScreen or WeeklyReportScreen is composed and its rendered
 * texts are read back. The two recent scans fall inside the last week and the ten-day-old network
 * check does not, so the whole-history and weekly figures differ only by that scan. Each test
 * inserts the history before setContent and then waits on the scan count, because the rows are
 * loaded after composition.
 */
package com.calteria.cyrven.report

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.repository.ScanHistoryRepository
import com.calteria.cyrven.history.awaitTexts
import com.calteria.cyrven.history.composeRuleFor
import com.calteria.cyrven.history.event
import com.calteria.cyrven.history.historyComposeRule
import com.calteria.cyrven.ui.screens.ReportsScreen
import com.calteria.cyrven.ui.screens.WeeklyReportScreen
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
class ReportsScreenTest {
    private val compose = historyComposeRule()

    @get:Rule
    val rules = composeRuleFor(compose)

    /**
     * Built on first use, which is the first insertScan call in insertHistory.
     */
    private val repository by lazy {
        ScanHistoryRepository(CyrvenDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>()).scanHistoryDao())
    }

    /**
     * Times are relative to the current clock: one hour, two hours and ten days ago. Scores 80 and
     * 70 average to 75, high counts give 2 + 0 + 2 = 4, and findings left after high and critical
     * give (5-2-1) + 1 + (2-2) = 3.
     */
    private fun insertHistory() = runBlocking {
        val now = System.currentTimeMillis()
        repository.insertScan(event(now - HOUR, "File", securityScore = 80, findingCount = 5, highRiskCount = 2, criticalRiskCount = 1, privacyScore = 60))
        repository.insertScan(event(now - 2 * HOUR, "Apk", eventType = "APK_SCAN", securityScore = 70, findingCount = 1, behaviorRisk = 60))
        repository.insertScan(event(now - 10 * DAY, "Net", eventType = "NETWORK_CHECK", severity = "HIGH", findingCount = 2, highRiskCount = 2))
    }

    @Test
    fun reportsScreenShowsTheWholeHistoryAndOpensTheWeeklyReport() {
        insertHistory()
        var weeklyOpened = false
        compose.setContent { ReportsScreen(onOpenWeeklyReport = { weeklyOpened = true }) }

        // The count reads 3 only once all three rows are loaded, so the later checks see the full
        // history.
        val texts = compose.awaitTexts { it.valueBefore("Scans") == "3" }
        assertEquals("75", texts.valueBefore("Avg Score"))
        assertEquals("80", texts.valueBefore("Latest"))
        // The expected +10 text equals the latest score 80 minus the previous scan's 70.
        assertTrue("LOW RISK" in texts && "+10 puan" in texts)
        assertEquals(listOf("1", "4", "3"), listOf("Critical", "High", "Other").map { texts.valueAfter(it) })
        // One scan each carries a privacy score, a behaviour risk and the NETWORK_CHECK type.
        assertEquals(listOf("1", "1", "1"), listOf("Privacy Risks", "Behavior Risks", "Network Risks").map { texts.valueAfter(it) })

        // The click must reach the onOpenWeeklyReport callback passed in above.
        compose.onNodeWithText("Haftalık rapor").performClick()
        assertTrue(weeklyOpened)
    }

    @Test
    fun weeklyReportScreenCountsOnlyTheLastSevenDays() {
        insertHistory()
        compose.setContent { WeeklyReportScreen() }

        // Only the two scans from the last hours fall inside the week.
        val texts = compose.awaitTexts { it.valueBefore("Scans") == "2" }
        assertEquals("75", texts.valueBefore("Avg Score"))
        // Without the ten-day-old network check, high drops from 4 to 2 and network risks to 0,
        // while other stays (5-2-1) + 1 = 3.
        assertEquals(listOf("1", "2", "3"), listOf("Critical", "High", "Other").map { texts.valueAfter(it) })
        assertEquals("0", texts.valueAfter("Network Risks"))
        // IMPROVING matches the 10-point rise from 70 to 80, past the five-point threshold tested
        // in WeeklySecurityReportGeneratorTest.
        assertTrue("IMPROVING" in texts)
    }

    /**
     * Header numbers are rendered just before their label and breakdown numbers just after it, so
     * both helpers index from the label's position in the flattened text list. A label that is
     * absent makes valueBefore return null.
     */
    private fun List<String>.valueBefore(label: String) = getOrNull(indexOf(label) - 1)
    private fun List<String>.valueAfter(label: String) = getOrNull(indexOf(label) + 1)

    private companion object {
        // HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
        const val HOUR = 60L * 60L * 1000L
        const val DAY = 24L * HOUR
    }
}
