/*
 * Builds a summary report from scan history records. It sorts them newest first, takes the newest
 * and second-newest non-null security scores and their difference, averages all scores, totals the
 * risk counts, and counts records past fixed privacy, behavior and network thresholds. An empty
 * list returns zero counts and null scores at once.
 */
package com.calteria.cyrven.security.report

import com.calteria.cyrven.data.local.entity.ScanHistoryEntity

class SecurityReportGenerator {

    fun generate(
        history: List<ScanHistoryEntity>
    ): SecurityReport {

        // With no records there is nothing to average, so every count is zero and every score is
        // null.
        if (history.isEmpty()) {

            return SecurityReport(
                totalScans = 0,
                latestSecurityScore = null,
                previousSecurityScore = null,
                scoreChange = null,
                averageSecurityScore = null,
                criticalFindings = 0,
                highFindings = 0,
                otherFindings = 0,
                privacyRiskCount = 0,
                behaviorRiskCount = 0,
                networkRiskCount = 0
            )
        }

        // Newest first, so the first non-null score found is the latest one; sorting is stable, so
        // equal timestamps keep their input order.
        val ordered = history.sortedByDescending {
            it.timestamp
        }

        val latestScore = ordered
            .firstOrNull {
                it.securityScore != null
            }?.securityScore

        // Filtering first and then dropping one skips unscored records. For example, newest-first
        // scores null, 80, 72 give latest 80 and previous 72.
        val previousScore = ordered
            .filter {
                it.securityScore != null
            }
            .drop(1)
            .firstOrNull {
                it.securityScore != null
            }?.securityScore

        val scoreChange =
            if (
                latestScore != null &&
                previousScore != null
            ) {

                // Positive means the score rose, as in 80 - 72 = 8.
                latestScore - previousScore

            } else {

                null
            }

        // ifEmpty yields null instead of the NaN that average() gives on no scores; toInt
        // truncates, so 81 and 82 give 81.
        val averageScore =
            ordered
                .mapNotNull {
                    it.securityScore
                }
                .ifEmpty {
                    null
                }
                ?.average()
                ?.toInt()

        val criticalFindings =
            ordered.sumOf {
                it.criticalRiskCount
            }

        val highFindings =
            ordered.sumOf {
                it.highRiskCount
            }

        val totalFindings =
            ordered.sumOf {
                it.findingCount
            }

        // If critical plus high exceed the total, this stays at zero: total 3, critical 2, high 2
        // gives 0, not -1.
        val otherFindings =
            (totalFindings - criticalFindings - highFindings)
                .coerceAtLeast(0)

        // A missing privacy score counts as 100 and a missing behavior risk as 0, so neither
        // record counts as a risk.
        val privacyRiskCount =
            ordered.count {
                (it.privacyScore ?: 100) < 70
            }

        val behaviorRiskCount =
            ordered.count {
                (it.behaviorRisk ?: 0) >= 50
            }

        val networkRiskCount =
            ordered.count {

                // Counts records rather than findings: the event type must contain NETWORK and the
                // severity must be HIGH or CRITICAL, ignoring case.
                it.eventType.contains(
                    "NETWORK",
                    ignoreCase = true
                ) &&

                        (
                                it.severity.equals(
                                    "HIGH",
                                    ignoreCase = true
                                ) ||

                                        it.severity.equals(
                                            "CRITICAL",
                                            ignoreCase = true
                                        )
                                )
            }

        return SecurityReport(
            totalScans = ordered.size,
            latestSecurityScore = latestScore,
            previousSecurityScore = previousScore,
            scoreChange = scoreChange,
            averageSecurityScore = averageScore,
            criticalFindings = criticalFindings,
            highFindings = highFindings,
            otherFindings = otherFindings,
            privacyRiskCount = privacyRiskCount,
            behaviorRiskCount = behaviorRiskCount,
            networkRiskCount = networkRiskCount
        )
    }
}
