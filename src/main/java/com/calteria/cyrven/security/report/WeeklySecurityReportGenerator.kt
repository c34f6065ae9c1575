/*
 * Summarizes the past seven days of scan history into a WeeklySecurityReport. generate keeps the
 * entries inside a window ending at now and orders them newest first. From that list it derives
 * score statistics, summed finding counts and risk tallies. calculateTrend then rates the change
 * between the two newest scores. Passing now explicitly makes the result repeatable.
 */
package com.calteria.cyrven.security.report

import com.calteria.cyrven.data.local.entity.ScanHistoryEntity

class WeeklySecurityReportGenerator {

    fun generate(
        history: List<ScanHistoryEntity>,
        now: Long = System.currentTimeMillis()
    ): WeeklySecurityReport {
        val periodEnd = now
        // Both ends of the window are inclusive, so a scan exactly seven days old still counts.
        val periodStart = now - WEEK_IN_MILLIS
        // Newest-first order makes index 0 and index 1 of the scored list the latest and previous
        // scores.
        val weeklyScans = history
            .filter { it.timestamp in periodStart..periodEnd }
            .sortedByDescending { it.timestamp }

        // An empty week yields zero counts and null scores instead of averaging an empty list.
        if (weeklyScans.isEmpty()) {
            return WeeklySecurityReport(
                periodStart = periodStart,
                periodEnd = periodEnd,
                totalScans = 0,
                averageSecurityScore = null,
                latestSecurityScore = null,
                previousSecurityScore = null,
                scoreChange = null,
                criticalFindings = 0,
                highFindings = 0,
                otherFindings = 0,
                privacyRiskCount = 0,
                behaviorRiskCount = 0,
                networkRiskCount = 0,
                trend = SecurityTrend.NO_DATA
            )
        }

        // Unscored scans are dropped, so latest and previous are the two newest scored scans, not
        // simply the two newest scans.
        val scoredScans = weeklyScans.mapNotNull { it.securityScore }
        val latestScore = scoredScans.firstOrNull()
        val previousScore = scoredScans.getOrNull(1)
        // Example: scores 80, 75 and 72 average 75.67, which toInt truncates to 75.
        val overallScore = scoredScans
            .takeIf { it.isNotEmpty() }
            ?.average()
            ?.toInt()
            ?.coerceIn(0, 100)
        val scoreChange = if (latestScore != null && previousScore != null) {
            latestScore - previousScore
        } else {
            null
        }

        val criticalFindings = weeklyScans.sumOf { it.criticalRiskCount }
        val highFindings = weeklyScans.sumOf { it.highRiskCount }
        // Clamped per scan, so a row whose high plus critical counts exceed its total cannot lower
        // the sum.
        val mediumFindings = weeklyScans.sumOf {
            (it.findingCount - it.highRiskCount - it.criticalRiskCount).coerceAtLeast(0)
        }
        // Missing values count as no risk: privacy defaults to 100 and behavior to 0.
        val privacyRisks = weeklyScans.count { (it.privacyScore ?: 100) < PRIVACY_RISK_THRESHOLD }
        val behaviorRisks = weeklyScans.count { (it.behaviorRisk ?: 0) >= BEHAVIOR_RISK_THRESHOLD }
        val networkRisks = weeklyScans.count {
            it.eventType.contains("NETWORK", ignoreCase = true) &&
                (it.severity.equals("HIGH", ignoreCase = true) || it.severity.equals("CRITICAL", ignoreCase = true))
        }

        return WeeklySecurityReport(
            periodStart = periodStart,
            periodEnd = periodEnd,
            totalScans = weeklyScans.size,
            averageSecurityScore = overallScore,
            latestSecurityScore = latestScore,
            previousSecurityScore = previousScore,
            scoreChange = scoreChange,
            criticalFindings = criticalFindings,
            highFindings = highFindings,
            otherFindings = mediumFindings,
            privacyRiskCount = privacyRisks,
            behaviorRiskCount = behaviorRisks,
            networkRiskCount = networkRisks,
            trend = calculateTrend(latestScore, previousScore)
        )
    }

    /**
     * Both thresholds are inclusive: a latest score of 75 after 70 gives +5, which is IMPROVING,
     * while 70 after 74 gives -4, which is STABLE.
     */
    private fun calculateTrend(
        latestScore: Int?,
        previousScore: Int?
    ): SecurityTrend {
        if (latestScore == null || previousScore == null) return SecurityTrend.NO_DATA
        val delta = latestScore - previousScore

        return when {
            delta >= IMPROVEMENT_THRESHOLD -> SecurityTrend.IMPROVING
            delta <= DECLINE_THRESHOLD -> SecurityTrend.DECLINING
            else -> SecurityTrend.STABLE
        }
    }

    companion object {
        private const val WEEK_IN_MILLIS = 7L * 24L * 60L * 60L * 1000L
        private const val IMPROVEMENT_THRESHOLD = 5
        private const val DECLINE_THRESHOLD = -5
        private const val PRIVACY_RISK_THRESHOLD = 70
        private const val BEHAVIOR_RISK_THRESHOLD = 50
    }
}
