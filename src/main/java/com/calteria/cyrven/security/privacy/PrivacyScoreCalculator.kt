/*
 * Turns privacy findings into 0-100 scores, where 100 means no penalty. calculate charges each
 * assessed category once, by its peak sensitivity. calculateDeviceScore instead weighs a scan's
 * share of sensitive apps and its peak sensitivity. The two methods share no state.
 */
package com.calteria.cyrven.security.privacy

import kotlin.math.roundToInt

class PrivacyScoreCalculator {

    fun calculate(assessments: List<PrivacyAssessment>): PrivacyScoreResult {

        // No assessments gives a perfect score with zero counts.
        if (assessments.isEmpty()) {
            return PrivacyScoreResult(
                score = 100,
                analyzedCategoryCount = 0,
                highestSensitivity = 0
            )
        }

        val maxSensitivityByCategory = assessments
            .groupBy { it.category }
            .mapValues { (_, categoryAssessments) ->
                categoryAssessments.maxOf { it.sensitivity }
            }

        // Each category costs 3 plus 0.12 per sensitivity point, so sensitivities 50 and 100 give
        // 9 + 15 = 24 and a score of 76.
        val categoryPenalties = maxSensitivityByCategory.values.map { sensitivity ->
            3.0 + (sensitivity * 0.12)
        }

        val totalPenalty = categoryPenalties
            .sum()
            .roundToInt()
            .coerceIn(0, 100)

        return PrivacyScoreResult(
            score = (100 - totalPenalty).coerceIn(0, 100),
            analyzedCategoryCount = maxSensitivityByCategory.size,
            highestSensitivity = maxSensitivityByCategory.values.maxOrNull() ?: 0
        )
    }

    /**
     * Cihaz gizlilik puani:
     * Hassas uygulamalarin gorunen uygulamalara orani ve en yuksek
     * hassasiyet degeri uzerinden 0-100 arasinda hesaplanir.
     */
    fun calculateDeviceScore(scanResult: PrivacyDeviceScanResult): Int {
        if (scanResult.apps.isEmpty()) return 100

        // The visible count is floored at 1 so a scan with no visible apps cannot divide by zero.
        val sensitiveRatioPenalty =
            (scanResult.sensitiveAppCount.toDouble() / scanResult.visibleAppCount.coerceAtLeast(1)) * 35.0
        val highestSensitivityPenalty = scanResult.highestSensitivity * 0.35

        // Example: 10 sensitive apps of 40 visible with peak 80 give 100 - 8.75 - 28 = 63.25,
        // which rounds to 63.
        return (100.0 - sensitiveRatioPenalty - highestSensitivityPenalty)
            .roundToInt()
            .coerceIn(0, 100)
    }
}
