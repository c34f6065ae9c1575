/*
 * Renders an app's static behavior assessment as a Compose section: a header with an indicator
 * count and a pill-shaped 0–100 score badge, then either an empty-state note or a high-risk
 * summary followed by one card per signal, and finally a fixed footer note. The score is clamped
 * once and then drives both badge colors through threshold-based helpers. Each signal's severity
 * drives its card colors through a matching pair of helpers. Each container helper has a content
 * helper that follows the same thresholds or severity mapping, so text stays readable on its
 * background.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.security.behavior.AppBehaviorAssessment
import com.calteria.cyrven.security.behavior.AppBehaviorSeverity
import com.calteria.cyrven.security.behavior.AppBehaviorSignal

@Composable
fun AppBehaviorIntelligenceSection(assessment: AppBehaviorAssessment) {
    // Clamping keeps the badge text and its colors consistent with a 0–100 scale, e.g. a riskScore
    // of 130 shows "100/100" with the top color band, and -5 shows "0/100".
    val score = assessment.riskScore.coerceIn(0, 100)
    // Only HIGH and CRITICAL count toward the summary line; MEDIUM and LOW signals still get cards
    // but are not included in this number.
    val highRiskCount = assessment.signals.count {
        it.severity == AppBehaviorSeverity.HIGH || it.severity == AppBehaviorSeverity.CRITICAL
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title column take the leftover width, so the score badge stays
            // at its natural size against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Static Behavior Intelligence",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "${assessment.signals.size} behavior indicators detected",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // RoundedCornerShape(50) is a percentage of the size, which gives the badge fully
            // rounded, pill-like ends.
            Surface(
                shape = RoundedCornerShape(50),
                color = behaviorScoreContainerColor(score)
            ) {
                Text(
                    text = "$score/100",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = behaviorScoreContentColor(score),
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // With no signals, a single note replaces both the high-risk summary and the card list.
        if (assessment.signals.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            ) {
                Text(
                    text = "No behavior indicators detected",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
            ) {
                // When every signal is MEDIUM or LOW this still appears and reads "0 high-risk
                // behavior indicators".
                Text(
                    text = "$highRiskCount high-risk behavior indicators",
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
            }

            // Cards follow the list order of assessment.signals. Background and text colors both
            // come from the signal's severity, so each card's text and background match.
            assessment.signals.forEach { signal ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = behaviorSeverityContainerColor(signal.severity)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weighted title fills the row and wraps within it, which keeps
                            // the severity label pinned to the end of the row.
                            Text(
                                text = signal.title,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = behaviorSeverityContentColor(signal.severity)
                            )
                            // The enum constant name is shown verbatim, e.g. "CRITICAL".
                            Text(
                                text = signal.severity.name,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = behaviorSeverityContentColor(signal.severity)
                            )
                        }
                        Text(
                            text = signal.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = behaviorSeverityContentColor(signal.severity)
                        )
                    }
                }
                // This adds to the column's 8dp spacing, giving 10dp between cards, plus an extra
                // 2dp after the last card before the footer.
                Spacer(modifier = Modifier.size(2.dp))
            }
        }

        // The footer is shown in both the empty and the non-empty case.
        Text(
            text = "Behavior indicators are derived from statically observable package metadata and declared capabilities.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun behaviorScoreContainerColor(score: Int): androidx.compose.ui.graphics.Color {
    // Checks run from the highest threshold down and the first match wins, so their order matters:
    // 70 gives errorContainer, 45 gives tertiaryContainer, 20 gives secondaryContainer, and 19
    // gives primaryContainer.
    return when {
        score >= 70 -> MaterialTheme.colorScheme.errorContainer
        score >= 40 -> MaterialTheme.colorScheme.tertiaryContainer
        score >= 20 -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.primaryContainer
    }
}

@Composable
private fun behaviorScoreContentColor(score: Int): androidx.compose.ui.graphics.Color {
    // Uses the same thresholds as behaviorScoreContainerColor, so badge text always gets the "on"
    // color of its own background; changing one set without the other would mismatch them.
    return when {
        score >= 70 -> MaterialTheme.colorScheme.onErrorContainer
        score >= 40 -> MaterialTheme.colorScheme.onTertiaryContainer
        score >= 20 -> MaterialTheme.colorScheme.onSecondaryContainer
        else -> MaterialTheme.colorScheme.onPrimaryContainer
    }
}

@Composable
private fun behaviorSeverityContainerColor(severity: AppBehaviorSeverity): androidx.compose.ui.graphics.Color {
    // As an expression over the enum with no else branch, this when must cover every severity, so
    // adding a severity constant will not compile until it gets a color here.
    return when (severity) {
        AppBehaviorSeverity.CRITICAL -> MaterialTheme.colorScheme.errorContainer
        AppBehaviorSeverity.HIGH -> MaterialTheme.colorScheme.tertiaryContainer
        AppBehaviorSeverity.MEDIUM -> MaterialTheme.colorScheme.secondaryContainer
        AppBehaviorSeverity.LOW -> MaterialTheme.colorScheme.primaryContainer
    }
}

@Composable
private fun behaviorSeverityContentColor(severity: AppBehaviorSeverity): androidx.compose.ui.graphics.Color {
    // Mirrors behaviorSeverityContainerColor case for case, so title, label and description text
    // use the "on" color of their card's container.
    return when (severity) {
        AppBehaviorSeverity.CRITICAL -> MaterialTheme.colorScheme.onErrorContainer
        AppBehaviorSeverity.HIGH -> MaterialTheme.colorScheme.onTertiaryContainer
        AppBehaviorSeverity.MEDIUM -> MaterialTheme.colorScheme.onSecondaryContainer
        AppBehaviorSeverity.LOW -> MaterialTheme.colorScheme.onPrimaryContainer
    }
}
