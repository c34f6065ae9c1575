/*
 * Renders a compact card that shows two sub-scores side by side and a count of network findings.
 * The public composable stacks a title, a row of two ScoreMetric cells and a footer line. Each
 * ScoreMetric puts a label above its score. The percentages in the labels are fixed text: no score
 * arithmetic happens here, and all values are displayed exactly as passed.
 */
package com.calteria.cyrven.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DeviceSecurityBreakdownCard(
    checkupScore: Int,
    networkScore: Int,
    networkFindingCount: Int,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The background and the border share the same 12.dp rounded
    // shape, so their corners line up. Padding comes last, so the content is inset inside the
    // border instead of pushing the border outward.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xAA0B1424), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0x445B8CFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "SCORE BREAKDOWN",
            color = Color(0xAFC9D5E8),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both cells use weight(1f), which splits the row's width into equal halves whatever
            // the label lengths are.
            ScoreMetric(
                label = "CHECKUP · 65%",
                score = checkupScore,
                modifier = Modifier.weight(1f)
            )
            ScoreMetric(
                label = "NETWORK · 35%",
                score = networkScore,
                modifier = Modifier.weight(1f)
            )
        }

        Text(
            text = "Network findings: $networkFindingCount",
            color = Color(0xAFC9D5E8),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The caller's modifier is applied to the outer Column, so the Row's weight sizes this whole cell.
 */
@Composable
private fun ScoreMetric(label: String, score: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xAFC9D5E8),
            style = MaterialTheme.typography.labelSmall
        )
        // The score is not clamped, so 120 is shown as "120 / 100" and -5 is shown as "-5 / 100".
        Text(
            text = "$score / 100",
            color = Color(0xFFF3F7FF),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
    }
}
