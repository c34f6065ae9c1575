/*
 * Renders a fixed-height Compose card that summarises a DeviceSecurityOverview: a status header,
 * the overall score with a proportional bar, three app counts, privacy and network scores, and a
 * button that calls the caller's onSecurityCheck. The card keeps no state of its own and reads
 * everything from the overview passed in, so a new overview from the caller redraws it. Three
 * private classifiers, statusText, accent and riskLabel, test the overview in the same order:
 * malicious apps first, then suspicious apps or checkup risks, then a SAFE risk level. Because of
 * that shared order the headline, colour and caption always describe the same case.
 */
package com.calteria.cyrven.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calteria.cyrven.security.checkup.DeviceSecurityOverview
import com.calteria.cyrven.security.risk.RiskLevel

/**
 * Colours come from this fixed palette rather than from MaterialTheme's colour scheme; only
 * typography is taken from the theme.
 */
private val DockSurface = Color(0xEB0C1828)
private val DockBorder = Color(0x2E82B0E0)
private val DockText = Color(0xFFF4F8FF)
private val DockMuted = Color(0x91B9C9DD)
private val AccentBlue = Color(0xFF5B8CFF)
private val AccentGreen = Color(0xFF51E1AE)
private val AccentAmber = Color(0xFFFFC857)
private val AccentRed = Color(0xFFFF536B)

/**
 * The caller's modifier is applied before the fixed height, so it is where the caller sets width
 * and outer placement.
 */
@Composable
fun DeviceSecuritySummaryCard(
    overview: DeviceSecurityOverview,
    onSecurityCheck: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Computed once per composition and reused by the border, status dot, status text, score bar
    // fill and button, so all five share one colour.
    val dockAccent = accent(overview)

    // The height is fixed, so all five rows, their 5.dp gaps and the 9.dp vertical padding must
    // fit inside 156.dp; adding a row means taking space from the others.
    Surface(
        modifier = modifier.height(156.dp),
        shape = RoundedCornerShape(20.dp),
        color = DockSurface,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, dockAccent.copy(alpha = 0.26f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(dockAccent)
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = "DEVICE SECURITY",
                        color = DockText.copy(alpha = 0.84f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Headline from statusText; with one malicious app it reads "THREAT" even if the
                // risk level is SAFE.
                Text(
                    text = statusText(overview),
                    color = dockAccent,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = overview.overallScore.toString(),
                        color = DockText,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text = "/100",
                        color = DockMuted,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Kept to one line and ellipsised so a long caption cannot make the score row
                // taller inside the fixed-height card.
                Text(
                    text = riskLabel(overview),
                    color = DockMuted,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Score bar: track filled proportionally to the overall score
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0x25516F8D)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // The score is clamped before it becomes a width fraction: 73 gives 0.73, while
                // 150 gives 1.0 and -5 gives 0.0, so the fill never leaves its track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(overview.overallScore.coerceIn(0, 100) / 100f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(dockAccent)
                )
            }

            // Equal weights give each metric a third of the row width after the two 5.dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                InlineMetric(Modifier.weight(1f), "APPS", overview.scannedAppCount.toString())
                // A count is coloured only when it is above zero; zero keeps the normal text
                // colour, so colour here always signals a finding.
                InlineMetric(Modifier.weight(1f), "THREATS", overview.maliciousAppCount.toString(), if (overview.maliciousAppCount > 0) AccentRed else DockText)
                InlineMetric(Modifier.weight(1f), "SUSP.", overview.suspiciousAppCount.toString(), if (overview.suspiciousAppCount > 0) AccentAmber else DockText)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = "Privacy ${overview.devicePrivacyScore}/100",
                        color = DockMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = "•",
                        color = DockMuted.copy(alpha = 0.45f),
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = "Network ${overview.networkScore}/100",
                        color = DockMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                }

                // Tapping the button forwards straight to onSecurityCheck; the card does no work
                // of its own on click.
                CompactViewButton(
                    onClick = onSecurityCheck,
                    accent = dockAccent
                )
            }
        }
    }
}

/**
 * Stacks a muted label over a bold value, both centred in the width the caller's weighted modifier
 * gives it; valueColor lets the caller flag non-zero counts.
 */
@Composable
private fun InlineMetric(
    modifier: Modifier,
    label: String,
    value: String,
    valueColor: Color = DockText
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        Text(
            text = label,
            color = DockMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            color = valueColor,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Button with a fixed 31.dp height and no vertical content padding so its label fits that height;
 * container colour follows the card's accent.
 */
@Composable
private fun CompactViewButton(
    onClick: () -> Unit,
    accent: Color
) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(31.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
    ) {
        Text(
            text = "Soon",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Branch order sets priority: malicious apps beat everything, then suspicious apps or checkup
 * risks. With no malicious or suspicious apps, two checkup risks and a SAFE level, the result is
 * "REVIEW", not "SECURE".
 */
private fun statusText(overview: DeviceSecurityOverview): String = when {
    overview.maliciousAppCount > 0 -> "THREAT"
    overview.suspiciousAppCount > 0 || overview.checkupRiskCount > 0 -> "REVIEW"
    // Only non-SAFE levels reach the else branch, so the overload maps them by level, for example
    // HIGH to "HIGH RISK".
    overview.riskLevel == RiskLevel.SAFE -> "SECURE"
    else -> statusText(overview.riskLevel)
}

/**
 * Uses the same conditions in the same order as statusText and riskLabel; changing one without the
 * others lets the colour and the words disagree.
 */
private fun accent(overview: DeviceSecurityOverview): Color = when {
    overview.maliciousAppCount > 0 -> AccentRed
    overview.suspiciousAppCount > 0 || overview.checkupRiskCount > 0 -> AccentAmber
    overview.riskLevel == RiskLevel.SAFE -> AccentGreen
    else -> AccentBlue
}

/**
 * Caption shown beside the score; a non-SAFE level with no flagged apps or checkup risks, such as
 * UNKNOWN, falls to "Review findings".
 */
private fun riskLabel(overview: DeviceSecurityOverview): String = when {
    overview.maliciousAppCount > 0 -> "Immediate attention"
    overview.suspiciousAppCount > 0 || overview.checkupRiskCount > 0 -> "Review recommended"
    overview.riskLevel == RiskLevel.SAFE -> "Device looks secure"
    else -> "Review findings"
}

/**
 * The when has no else branch, so a new RiskLevel value stops this from compiling until it is
 * given a label here.
 */
private fun statusText(riskLevel: RiskLevel): String = when (riskLevel) {
    RiskLevel.SAFE -> "SECURE"
    RiskLevel.LOW -> "LOW RISK"
    RiskLevel.MEDIUM -> "MEDIUM RISK"
    RiskLevel.HIGH -> "HIGH RISK"
    RiskLevel.CRITICAL -> "CRITICAL"
    RiskLevel.UNKNOWN -> "UNKNOWN"
}
