package com.calteria.cyrven.ui.screens.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each composable body is held in a val of this object, so it is created once and the same
 * instance is passed on every recomposition.
 */
object `ComposableSingletons$ScanScreenKt` {
    /**
     * Centers the letter inside the 44.dp circle that uses this block as its content.
     */
    internal val `lambda$-915628421`: @Composable () -> Unit = { Box(
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "A",
                        color = AntivixBlueBright,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                } }

    /**
     * Empty on purpose: the surface that uses it shows only its 6.dp colored circle as a status
     * dot.
     */
    internal val `lambda$1048355619`: @Composable () -> Unit = {}

    internal val `lambda$754043364`: @Composable () -> Unit = { Row(
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Arrangement.spacedBy(6.dp) puts the gap between dot and label, so the dot
                    // needs no padding of its own.
                    Surface(
                        modifier = Modifier.size(6.dp),
                        shape = CircleShape,
                        color = AntivixGood,
                        content = `lambda$1048355619`
                    )
                    Text(
                        text = "READY",
                        color = AntivixGood,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                } }

    internal val `lambda$-659799910`: @Composable () -> Unit = { Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = CircleShape,
                    color = AntivixBlue.copy(alpha = 0.12f),
                    content = `lambda$-915628421`
                )
                Spacer(Modifier.size(12.dp))
                // weight(1f) gives this column all width the icon and pill leave free, which
                // pushes the pill to the row's end edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ANTIVIX",
                        color = AntivixBlueBright,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(
                        text = "Security Scanner",
                        color = AntivixText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                // A 50.dp radius is more than half this pill's height, and corner sizes are
                // clamped to half the shorter side, so both ends come out fully round.
                Surface(
                    shape = RoundedCornerShape(50.dp),
                    color = AntivixGood.copy(alpha = 0.10f),
                    content = `lambda$754043364`
                )
            } }

    /**
     * Empty on purpose, like the other dot: only the 8.dp colored circle is drawn.
     */
    internal val `lambda$761180321`: @Composable () -> Unit = {}

    internal val `lambda$-1430388864`: @Composable () -> Unit = { Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Surface(
                        modifier = Modifier.size(8.dp),
                        shape = CircleShape,
                        color = AntivixGood,
                        content = `lambda$761180321`
                    )
                    // Takes the leftover width so the trailing label stays pinned to the end edge
                    // even when the lines above wrap.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Local Security Engine",
                            color = AntivixText,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            text = "Cihaz ve APK sonu\u00E7lar\u0131 ayr\u0131 analiz ak\u0131\u015Flar\u0131nda tutulur.",
                            color = AntivixMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Text(
                        text = "ANTIVIX",
                        color = AntivixBlueBright,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelSmall
                    )
                } }
}
