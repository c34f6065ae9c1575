/*
 * Renders one ThreatReport as a single card. The card shows a header, the target name, the status
 * text and an overall-risk row, then an optional threat-intelligence card, then either a fixed
 * no-findings message or one card per finding. Data flows one way, from the report down through
 * private composables that hold no state, so the whole section redraws from whatever report is
 * passed in. severityColor supplies the color for both the overall row and each finding card, so
 * both use one scale. Optional text is shown only when it is present and not blank.
 */
package com.calteria.cyrven.ui.screens.scan.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.report.ThreatReport
import com.calteria.cyrven.security.threat.ThreatIntelligenceResult
import com.calteria.cyrven.security.threat.ThreatIntelligenceStatus
import com.calteria.cyrven.security.threat.ThreatVerdict

/**
 * The caller's modifier is applied first and fillMaxWidth is chained after it, so the section
 * always fills the available width whatever the caller passes.
 */
@Composable
fun ThreatReportSection(
    report: ThreatReport,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        // spacedBy puts a 14.dp gap between every child, including between consecutive finding
        // cards, so no per-item spacers are needed.
        Column(
            modifier = Modifier
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "THREAT REPORT",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = report.target.name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            // The status goes through toString() rather than .name, as the other enum-valued
            // fields in this file do, so the text shown is whatever that type's toString returns.
            Text(
                text = report.status.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // overallSeverity may be null, and the row renders that case as "NONE" instead of
            // failing.
            OverallThreatRow(
                severity = report.overallSeverity
            )

            // The intelligence card appears only when threatIntelligence is non-null, and it
            // always sits above the findings.
            report.threatIntelligence?.let { intelligence ->
                ThreatIntelligenceCard(
                    result = intelligence
                )
            }

            // An empty list shows the fixed message, in the same color value that severityColor
            // uses for SAFE. Otherwise the findings are rendered in list order, with no sorting,
            // grouping or de-duplication.
            if (report.findings.isEmpty()) {
                Text(
                    text = "Bu analizde güvenlik bulgusu bulunamadı.",
                    color = Color(0xFF66BB6A),
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                report.findings.forEach { finding ->
                    ThreatFindingCard(
                        finding = finding
                    )
                }
            }
        }
    }
}

/**
 * The verdict picks one color, which is used for the verdict text and, at 7% alpha, as the card
 * background. UNKNOWN falls back to the theme's onSurfaceVariant, so it follows the theme rather
 * than a fixed value. The when has no else, so adding a ThreatVerdict value stops compilation
 * until that value is mapped here.
 */
@Composable
private fun ThreatIntelligenceCard(result: ThreatIntelligenceResult) {
    val color = when (result.verdict) {
        ThreatVerdict.CLEAN -> Color(0xFF66BB6A)
        ThreatVerdict.SUSPICIOUS -> Color(0xFFFFC107)
        ThreatVerdict.MALICIOUS -> Color(0xFFE53935)
        ThreatVerdict.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.07f))
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "THREAT INTELLIGENCE",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // SpaceBetween pins each label to the left edge and its value to the right edge,
            // giving the three rows aligned columns.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("VERDICT", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text(result.verdict.name, color = color, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("CONFIDENCE", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                // Confidence is drawn in a neutral color, while verdict and status are each tinted
                // by their own mapping.
                Text(result.confidence.name, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("STATUS", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text(result.status.name, color = intelligenceStatusColor(result.status), style = MaterialTheme.typography.labelSmall)
            }
            Text(
                text = result.summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // isNotBlank skips both empty and whitespace-only sources, so a "Source:" line with
            // nothing after it never appears.
            if (result.source.isNotBlank()) {
                Text(
                    text = "Source: ${result.source}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The heading appears only when there is at least one indicator. Each indicator then
            // becomes its own bulleted line, in list order.
            if (result.matchedIndicators.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("MATCHED INDICATORS", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    result.matchedIndicators.forEach { indicator ->
                        Text("• $indicator", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * A null severity prints "NONE" but is colored like UNKNOWN, because severityColor puts null in
 * the same branch. For example, null gives the text NONE in 0xFF7E8AA3.
 */
@Composable
private fun OverallThreatRow(
    severity: SecuritySeverity?
) {
    val color = severityColor(severity)

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "OVERALL RISK",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.width(10.dp))

        Text(
            text = severity?.name ?: "NONE",
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Uses the same severity color as the overall row, applied to the severity label and, at 6% alpha,
 * to the card background. This is slightly lighter than the 7% tint of the intelligence card.
 */
@Composable
private fun ThreatFindingCard(
    finding: SecurityFinding
) {
    val color = severityColor(finding.severity)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = color.copy(alpha = 0.06f)
        )
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives this column all the width the severity label does not use. Long
                // titles therefore wrap, and the label keeps its natural size at the right edge.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = finding.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = finding.category.name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Text(
                    text = finding.severity.name,
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = finding.description,
                style = MaterialTheme.typography.bodyMedium
            )

            // Evidence is shown only when it is non-null and not blank. Null fails at the first
            // safe call and blank fails at takeIf, so both cases render nothing.
            finding.evidence
                ?.takeIf { it.isNotBlank() }
                ?.let { evidence ->
                    ReportDetail(
                        title = "Evidence",
                        value = evidence
                    )
                }

            // Confidence is always rendered, unlike evidence and recommendation, because it is
            // read as a non-null value.
            ReportDetail(
                title = "Confidence",
                value = finding.confidence.name
            )

            // Recommendation follows the same null-or-blank skip rule as evidence and always comes
            // last in the card.
            finding.recommendation
                ?.takeIf { it.isNotBlank() }
                ?.let { recommendation ->
                    ReportDetail(
                        title = "Recommendation",
                        value = recommendation
                    )
                }
        }
    }
}

/**
 * Draws a primary-colored label above a muted value, with 2.dp between them, and is shared by
 * every optional detail in a finding card.
 */
@Composable
private fun ReportDetail(
    title: String,
    value: String
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Exhaustive over every enum value plus null, so a new SecuritySeverity value will not compile
 * until it is mapped here. For example, HIGH maps to 0xFFFF7043, while UNKNOWN and null share
 * 0xFF7E8AA3.
 */
@Composable
private fun severityColor(
    severity: SecuritySeverity?
): Color {
    return when (severity) {
        SecuritySeverity.CRITICAL -> Color(0xFFE53935)
        SecuritySeverity.HIGH -> Color(0xFFFF7043)
        SecuritySeverity.MEDIUM -> Color(0xFFFFC107)
        SecuritySeverity.LOW -> Color(0xFF8BC34A)
        SecuritySeverity.SAFE -> Color(0xFF66BB6A)
        SecuritySeverity.UNKNOWN,
        null -> Color(0xFF7E8AA3)
    }
}


/**
 * The three status colors reuse the same values as SAFE, MEDIUM and CRITICAL, so the status line
 * reads on the same scale as the severities. This when also has no else, so every status must be
 * mapped here.
 */
@Composable
private fun intelligenceStatusColor(status: ThreatIntelligenceStatus): Color {
    return when (status) {
        ThreatIntelligenceStatus.CHECKED -> Color(0xFF66BB6A)
        ThreatIntelligenceStatus.NOT_CHECKED -> Color(0xFFFFC107)
        ThreatIntelligenceStatus.ERROR -> Color(0xFFE53935)
    }
}
