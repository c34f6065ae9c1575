/*
 * Renders a scrolling weekly security report from one WeeklySecurityReport value that the screen
 * collects from its view model's state flow and hands to a fixed sequence of cards. Each card
 * reads only its own fields of that report and draws them inside the shared ReportCard frame,
 * using WeeklyMetric tiles or ReportMetricRow lines. The score card depends on scoreColor and
 * scoreLabel, which test the same thresholds in the same order, so a change to one needs the same
 * change in the other. No state is kept here apart from the scroll position, so every new report
 * value simply recomposes the cards.
 */
package com.calteria.cyrven.ui.screens.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteria.cyrven.security.report.SecurityTrend
import com.calteria.cyrven.security.report.WeeklySecurityReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The default argument fetches the view model from the nearest ViewModelStoreOwner, and a caller
 * can pass another instance in its place.
 */
@Composable
fun WeeklySecurityReportScreen(
    viewModel: WeeklySecurityReportViewModel = viewModel()
) {
    // The report is read through a state delegate, so each new value recomposes every card below,
    // because they all take the same report.
    val report by viewModel.report.collectAsState()

    // Modifier order matters. The background comes before verticalScroll, so it fills the
    // viewport. The padding comes after it, so the padding sits inside the scrolled content and
    // moves with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Cards appear in the order of these calls, and reordering the calls reorders the screen.
        WeeklyReportHeader(report)

        WeeklyOverviewCard(report)

        WeeklyScoreCard(report)

        WeeklyTrendCard(report)

        WeeklyFindingsCard(report)

        WeeklyRiskCategoryCard(report)

        // The space below the last card is the 14dp arrangement gap, plus this 24dp spacer, plus
        // the 16dp bottom padding, which adds up to 54dp before the scroll ends.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

@Composable
private fun WeeklyReportHeader(
    report: WeeklySecurityReport
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = "CYRVEN / SECURITY REPORT",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )

        Text(
            text = "Weekly Security Report",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        // A periodStart of 0 is taken to mean that no period is known, so a generic label replaces
        // a formatted epoch date. Only periodStart is checked, and periodEnd is formatted as it
        // is.
        Text(
            text = if (report.periodStart == 0L) {
                "Last 7 days"
            } else {
                "${formatDate(report.periodStart)} — ${formatDate(report.periodEnd)}"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun WeeklyOverviewCard(
    report: WeeklySecurityReport
) {
    ReportCard(
        title = "WEEKLY OVERVIEW",
        subtitle = "Son 7 günün güvenlik özeti"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each of the three tiles has weight 1f, so they split the row width equally after the
            // two 8dp gaps are taken out.
            WeeklyMetric(
                modifier = Modifier.weight(1f),
                value = report.totalScans.toString(),
                label = "Scans"
            )

            WeeklyMetric(
                modifier = Modifier.weight(1f),
                value = report.averageSecurityScore?.toString() ?: "—",
                label = "Avg Score"
            )

            WeeklyMetric(
                modifier = Modifier.weight(1f),
                value = report.latestSecurityScore?.toString() ?: "—",
                label = "Latest"
            )
        }
    }
}

@Composable
private fun WeeklyScoreCard(
    report: WeeklySecurityReport
) {
    val score = report.latestSecurityScore
    // The color is computed once and given to both the number and the risk label, so the two
    // always match.
    val color = scoreColor(score)

    ReportCard(
        title = "SECURITY SCORE",
        subtitle = "Son bilinen güvenlik skoru"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = score?.toString() ?: "—",
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall
                )

                Text(
                    text = "/ 100",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = scoreLabel(score),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // scoreChangeText turns a null change into a no-history message and a positive
                // change into a string with a leading plus sign.
                Text(
                    text = scoreChangeText(report.scoreChange),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun WeeklyTrendCard(
    report: WeeklySecurityReport
) {
    // This when lists every SecurityTrend case without an else. A new case has to be handled here
    // and in both when blocks below before the code compiles.
    val trendColor = when (report.trend) {
        SecurityTrend.IMPROVING -> Color(0xFF66BB6A)
        SecurityTrend.STABLE -> Color(0xFF90A4AE)
        SecurityTrend.DECLINING -> Color(0xFFE57373)
        // NO_DATA reads the theme color and not a fixed constant, so it follows the light or dark
        // scheme.
        SecurityTrend.NO_DATA -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    ReportCard(
        title = "SECURITY TREND",
        subtitle = "Son iki güvenlik skorunun karşılaştırması"
    ) {
        Text(
            text = when (report.trend) {
                SecurityTrend.IMPROVING -> "IMPROVING"
                SecurityTrend.STABLE -> "STABLE"
                SecurityTrend.DECLINING -> "DECLINING"
                SecurityTrend.NO_DATA -> "NO DATA"
            },
            color = trendColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        // ReportCard spaces its children 12dp apart, so with this spacer the gap between the trend
        // word and its description is 12 + 4 + 12 = 28dp.
        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = when (report.trend) {
                SecurityTrend.IMPROVING -> "Güvenlik skoru son ölçümlerde yükseliyor."
                SecurityTrend.STABLE -> "Güvenlik skoru son ölçümlerde büyük değişim göstermiyor."
                SecurityTrend.DECLINING -> "Güvenlik skoru son ölçümlerde düşüyor."
                SecurityTrend.NO_DATA -> "Trend hesaplamak için yeterli geçmiş veri yok."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun WeeklyFindingsCard(
    report: WeeklySecurityReport
) {
    ReportCard(
        title = "SECURITY FINDINGS",
        subtitle = "Haftalık güvenlik bulguları"
    ) {
        // Critical and High have fixed red and orange tones. Other uses the theme primary, which
        // is also the default in ReportMetricRow.
        ReportMetricRow(
            label = "Critical",
            value = report.criticalFindings.toString(),
            color = Color(0xFFE53935)
        )

        ReportMetricRow(
            label = "High",
            value = report.highFindings.toString(),
            color = Color(0xFFFF7043)
        )

        ReportMetricRow(
            label = "Other",
            value = report.otherFindings.toString(),
            color = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
private fun WeeklyRiskCategoryCard(
    report: WeeklySecurityReport
) {
    ReportCard(
        title = "RISK CATEGORIES",
        subtitle = "Haftalık risk kategorileri"
    ) {
        // No color is given for these rows, so each one falls back to the theme primary from the
        // ReportMetricRow default.
        ReportMetricRow(
            label = "Privacy Risks",
            value = report.privacyRiskCount.toString()
        )

        ReportMetricRow(
            label = "Behavior Risks",
            value = report.behaviorRiskCount.toString()
        )

        ReportMetricRow(
            label = "Network Risks",
            value = report.networkRiskCount.toString()
        )
    }
}

/**
 * Draws the title and subtitle, then runs the caller's content inside the same Column. Everything
 * the content emits is therefore stacked with the same 12dp spacing inside 18dp padding.
 */
@Composable
internal fun ReportCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )

            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            content()
        }
    }
}

/**
 * The modifier is required so the caller can supply a Row weight. The inner fillMaxWidth then
 * stretches the content across that weighted width, and the horizontal centering lines up value
 * and label.
 */
@Composable
internal fun WeeklyMetric(
    modifier: Modifier,
    value: String,
    label: String
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor =
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * The default color is evaluated during composition, so it reads the current theme at each call
 * site.
 */
@Composable
internal fun ReportMetricRow(
    label: String,
    value: String,
    color: Color = MaterialTheme.colorScheme.primary
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )

        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * A null change returns the no-history message at once. Otherwise the sign picks the branch: 5
 * gives "+5 puan" because the plus sign is added explicitly, -3 gives "-3 puan" because toString
 * already supplies the minus, and 0 gives the no-change text.
 */
internal fun scoreChangeText(scoreChange: Int?): String {
    val change = scoreChange ?: return "Yeterli geçmiş veri yok."

    return when {
        change > 0 -> "+$change puan"
        change < 0 -> "$change puan"
        else -> "Değişim yok"
    }
}

/**
 * Branches are tested from the top, so the first lower bound that a score reaches decides the
 * color. For example, 80 fails the 90 test and matches the 75 band. Scores above 100 land in the
 * top band and negative scores fall to the last color.
 */
internal fun scoreColor(score: Int?): Color {
    return when {
        score == null -> Color(0xFF7E8AA3)
        score >= 90 -> Color(0xFF66BB6A)
        score >= 75 -> Color(0xFF9CCC65)
        score >= 50 -> Color(0xFFFFC107)
        score >= 25 -> Color(0xFFFF7043)
        else -> Color(0xFFE53935)
    }
}

/**
 * These thresholds must stay the same as those in scoreColor. For example, 74 misses 75 and gives
 * MEDIUM RISK, in the same band as its amber color.
 */
internal fun scoreLabel(score: Int?): String {
    return when {
        score == null -> "NO DATA"
        score >= 90 -> "SAFE"
        score >= 75 -> "LOW RISK"
        score >= 50 -> "MEDIUM RISK"
        score >= 25 -> "HIGH RISK"
        else -> "CRITICAL"
    }
}

/**
 * The timestamp is read as epoch milliseconds. A new formatter is built on each call, using the
 * device's default locale for the month abbreviation and the default time zone for the day.
 */
private fun formatDate(timestamp: Long): String {
    val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    return formatter.format(Date(timestamp))
}
