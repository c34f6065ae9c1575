package com.calteria.cyrven.report

import com.calteria.cyrven.history.event
import com.calteria.cyrven.security.report.SecurityReportGenerator
import com.calteria.cyrven.security.report.SecurityTrend
import com.calteria.cyrven.security.report.WeeklySecurityReportGenerator
import org.junit.Assert.assertEquals
import org.junit.Test

class WeeklySecurityReportGeneratorTest {
    private val generator = WeeklySecurityReportGenerator()
    private val now = 100L * WEEK

    private fun trendOf(latest: Int, previous: Int) = generator.generate(
        listOf(event(now, "latest", securityScore = latest), event(now - 1, "previous", securityScore = previous)),
        now
    ).trend

    @Test
    fun periodIncludesExactlySevenDaysAndAveragesTruncate() {
        val report = generator.generate(
            listOf(
                event(now, "a", securityScore = 90, findingCount = 1, highRiskCount = 2),
                event(now - WEEK, "b", securityScore = 85, findingCount = 5, highRiskCount = 2, criticalRiskCount = 1),
                event(now - WEEK + 1, "c", securityScore = 82),
                event(now - WEEK - 1, "old", securityScore = 10, findingCount = 9)
            ),
            now
        )

        assertEquals(now - WEEK, report.periodStart)
        assertEquals(now, report.periodEnd)
        assertEquals(3, report.totalScans)
        assertEquals(85, report.averageSecurityScore)
        assertEquals(90, report.latestSecurityScore)
        assertEquals(82, report.previousSecurityScore)
        // Other findings are floored per scan: max(1-2, 0) + (5-2-1).
        assertEquals(2, report.otherFindings)
    }

    @Test
    fun trendThresholdsAreFivePoints() {
        assertEquals(SecurityTrend.IMPROVING, trendOf(85, 80))
        assertEquals(SecurityTrend.STABLE, trendOf(76, 80))
        assertEquals(SecurityTrend.DECLINING, trendOf(75, 80))
        assertEquals(SecurityTrend.NO_DATA, generator.generate(emptyList(), now).trend)
    }

    @Test
    fun securityReportComparesTheTwoNewestScoredScans() {
        val report = SecurityReportGenerator().generate(
            listOf(event(now, "net", eventType = "NETWORK_CHECK"), event(now - 1, "latest", securityScore = 80), event(now - 2, "previous", securityScore = 70))
        )
        assertEquals(10, report.scoreChange)
    }

    private companion object {
        const val WEEK = 7L * 24L * 60L * 60L * 1000L
    }
}
