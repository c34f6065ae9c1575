/*
 * Opens the reports screen on a database with no history and expects the NO DATA state, a scan
 * count of 0 and no findings section.
 */
package com.calteria.cyrven.report

import com.calteria.cyrven.history.awaitTexts
import com.calteria.cyrven.history.composeRuleFor
import com.calteria.cyrven.history.historyComposeRule
import com.calteria.cyrven.ui.screens.ReportsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class, so the empty history is the first thing this process's database shows. */
@RunWith(RobolectricTestRunner::class)
class ReportsEmptyHistoryTest {
    private val compose = historyComposeRule()

    @get:Rule
    val rules = composeRuleFor(compose)

    @Test
    fun emptyHistoryShowsNoData() {
        compose.setContent { ReportsScreen(onOpenWeeklyReport = {}) }
        val texts = compose.awaitTexts { "NO DATA" in it }
        assertEquals("0", texts.valueBefore("Scans"))
        assertTrue("SECURITY FINDINGS" !in texts)
    }

    /**
     * Reads the text laid out just before a label; if the label is missing, indexOf gives -1 and
     * getOrNull(-2) returns null.
     */
    private fun List<String>.valueBefore(label: String) = getOrNull(indexOf(label) - 1)
}
