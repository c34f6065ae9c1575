/*
 * Shows the whole-history security report as one scrolling column of cards, all fed by the single
 * SecurityReport that ReportViewModel holds. Each private card composable gets that report and
 * reads only the fields it shows. The header and the overview card always appear. The score,
 * findings and risk-category cards appear only when the report counts at least one scan; otherwise
 * a single no-data card takes their place. The card shell, metric tiles, rows and score helpers
 * are imported from the weekly report's package.
 */
package com.calteria.cyrven.ui.screens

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteria.cyrven.security.report.SecurityReport
import com.calteria.cyrven.ui.screens.report.ReportCard
import com.calteria.cyrven.ui.screens.report.ReportMetricRow
import com.calteria.cyrven.ui.screens.report.ReportViewModel
import com.calteria.cyrven.ui.screens.report.WeeklyMetric
import com.calteria.cyrven.ui.screens.report.WeeklySecurityReportScreen
import com.calteria.cyrven.ui.screens.report.scoreChangeText
import com.calteria.cyrven.ui.screens.report.scoreColor
import com.calteria.cyrven.ui.screens.report.scoreLabel

/**
 * Route "reports": the security report SecurityReportGenerator builds from the whole scan history,
 * in the cards of the weekly report. The weekly report is opened from here.
 */
@Composable
fun ReportsScreen(
    onOpenWeeklyReport: () -> Unit,
    viewModel: ReportViewModel = viewModel()
) {
    // collectAsState() with no initial value subscribes to the view model's StateFlow. The whole
    // screen recomposes each time a new report is emitted.
    val report by viewModel.report.collectAsState()

    // verticalScroll comes before padding, so the 16 dp inset lies inside the scrolling content
    // and scrolls with it. spacedBy puts 14 dp between every child, including the trailing spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header sits outside the data branch, so the weekly report stays reachable even when
        // there is no history.
        ReportsHeader(onOpenWeeklyReport)

        // This card also renders for an empty report, where it shows a scan count of 0 and dashes
        // for null scores.
        ReportsOverviewCard(report)

        // The branch looks only at totalScans. A report with scans but a null latest score still
        // takes the else branch, and the score card then shows a dash.
        if (report.totalScans == 0) {
            // The empty content lambda leaves this card with just its title and subtitle.
            ReportCard(
                title = "NO DATA",
                subtitle = "Rapor için henüz tarama geçmişi yok."
            ) {}
        } else {
            ReportsScoreCard(report)

            ReportsFindingsCard(report)

            ReportsRiskCategoryCard(report)
        }

        // This spacer adds 24 dp below the last card, on top of the 14 dp arrangement gap and the
        // 16 dp bottom padding.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Route "weekly_report": WeeklySecurityReportScreen under the name the nav graph imports.
 */
@Composable
fun WeeklyReportScreen() = WeeklySecurityReportScreen()

/**
 * SpaceBetween pushes the title block to the left edge and the weekly-report button to the right.
 * The button hands its click straight to the caller's callback.
 */
@Composable
private fun ReportsHeader(onOpenWeeklyReport: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "CYRVEN / SECURITY REPORT",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )

            Text(
                text = "Security Report",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                text = "Tüm tarama geçmişi",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        TextButton(onClick = onOpenWeeklyReport) {
            Text(text = "Haftalık rapor")
        }
    }
}

/**
 * weight(1f) on each tile splits the row into equal thirds, whatever the text lengths. A null
 * average or latest score is shown as an em dash instead of the string "null".
 */
@Composable
private fun ReportsOverviewCard(report: SecurityReport) {
    ReportCard(
        title = "OVERVIEW",
        subtitle = "Tüm taramaların güvenlik özeti"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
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

/**
 * score and color are read once, so the large number and the label share the colour that
 * scoreColor picks. score can be null: it is passed unchanged to scoreColor and scoreLabel, and
 * the number falls back to a dash.
 */
@Composable
private fun ReportsScoreCard(report: SecurityReport) {
    val score = report.latestSecurityScore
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
            Text(
                text = score?.toString() ?: "—",
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displaySmall
            )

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

                // report.scoreChange is formatted only by scoreChangeText; this card adds no sign
                // or unit of its own.
                Text(
                    text = scoreChangeText(report.scoreChange),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The subtitle total comes straight from totalKnownRiskyFindings, not from summing the three rows
 * below. The Critical and High rows use the same fixed ARGB values as severityColor's CRITICAL and
 * HIGH in the timeline, while Other follows the theme's primary colour.
 */
@Composable
private fun ReportsFindingsCard(report: SecurityReport) {
    ReportCard(
        title = "SECURITY FINDINGS",
        subtitle = "Toplam ${report.totalKnownRiskyFindings} bulgu"
    ) {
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

/**
 * None of these rows passes a colour, so ReportMetricRow's default applies. Each count is shown
 * through toString, with no formatting.
 */
@Composable
private fun ReportsRiskCategoryCard(report: SecurityReport) {
    ReportCard(
        title = "RISK CATEGORIES",
        subtitle = "Risk kategorileri"
    ) {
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
