/*
 * Builds the scan tab's Compose screen. ScanScreen hands layout to AntivixScanLandingV23: it maps
 * the APK action to the "scan/apk" route, passes the caller's device callback through unchanged,
 * and adds one extra category card that navigates to ScanRoutes.DEVICE. The private header, mode
 * card and engine status composables share the colour palette declared at the bottom. Everything
 * here is stateless, and every visual choice comes from parameters or from those colour constants.
 */
package com.calteria.cyrven.ui.screens.scan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * The device flow can be reached two ways: onDeviceClick runs whatever the caller supplies, while
 * the extra category card calls navController directly. Changing one of them does not change the
 * other.
 */
@Composable
fun ScanScreen(
    navController: NavHostController,
    onDeviceClick: () -> Unit,
) {
    // The APK route is a string literal, but the category card uses the ScanRoutes.DEVICE
    // constant. If the route names in the navigation graph change, both must be updated.
    AntivixScanLandingV23(
        onApkClick = { navController.navigate("scan/apk") },
        onDeviceClick = onDeviceClick,
        additionalCategories = listOf(
            AntivixScanCategoryV23(
                id = "device-check",
                title = "Güvenlik Kontrolü",
                description = "Uygulama tehditleri, gizlilik ve güvenlik checkup sonuçlarını tek akışta incele.",
                actionLabel = "Kontrolü Aç",
                onClick = { navController.navigate(ScanRoutes.DEVICE) },
                artwork = {
                    Icon(
                        imageVector = Icons.Default.Shield,
                        contentDescription = null,
                        tint = AntivixBlueBright,
                        modifier = Modifier.fillMaxSize().padding(22.dp)
                    )
                }
            )
        ),
    )
}

/**
 * Header card with a pill label, a title and a subtitle stacked on the left, and a round shield
 * badge on the right.
 */
@Composable
private fun ScanHeader() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = AntivixPanel,
        border = BorderStroke(1.dp, AntivixBorder),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) lets the text column take the width left after the 44dp badge and the
            // 12dp gap, so long text wraps instead of pushing the badge off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(50.dp),
                    color = AntivixBlue.copy(alpha = 0.10f)
                ) {
                    Text(
                        "LEAN SCAN CENTER",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = AntivixBlueBright,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Text(
                    "Scan APK or device",
                    color = AntivixText,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Two actions. Quick results. No extra noise.",
                    color = AntivixMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Surface(
                shape = CircleShape,
                color = AntivixBlue.copy(alpha = 0.10f)
            ) {
                // Modifier order matters here: size is applied before padding, so the 44dp badge
                // draws the glyph in 44 − 2×12 = 20dp.
                Icon(
                    imageVector = Icons.Default.Shield,
                    contentDescription = null,
                    tint = AntivixBlueBright,
                    modifier = Modifier
                        .size(44.dp)
                        .padding(12.dp)
                )
            }
        }
    }
}

/**
 * The accent colour drives the whole card's tint: a 22% alpha border, the start of the gradient, a
 * 10% alpha pill behind the eyebrow, the eyebrow text, and the button's container.
 */
@Composable
private fun ScanModeCard(
    eyebrow: String,
    title: String,
    description: String,
    accent: Color,
    features: List<String>,
    actionLabel: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = AntivixPanel,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.22f))
    ) {
        // background comes before padding, so the gradient covers the full card, padding included.
        // linearGradient with no offsets runs diagonally from the accent tint through AntivixPanel
        // to AntivixPanel2.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(accent.copy(alpha = 0.10f), AntivixPanel, AntivixPanel2)
                    )
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                shape = RoundedCornerShape(50.dp),
                color = accent.copy(alpha = 0.10f)
            ) {
                Text(
                    eyebrow,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = accent,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            Text(
                title,
                color = AntivixText,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                description,
                color = AntivixMuted,
                style = MaterialTheme.typography.bodyMedium
            )

            // An empty features list leaves a zero-height row, but the column still spaces it by
            // 12dp on each side, so the card shows a visibly larger gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip gets an equal weight, so all chips are the same width. For example,
                // three features in a 300dp row with 8dp gaps get (300 − 16) / 3 ≈ 94.7dp each.
                // Longer labels wrap inside their chip rather than widening it.
                features.forEach { item ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF07101D)
                    ) {
                        Text(
                            item,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 9.dp),
                            color = AntivixMuted,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The height is fixed at 52dp, so a label too long for one line is clipped rather than
            // making the button taller.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    actionLabel,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Takes no parameters and reads no state, so it always shows the check icon, "Scan engine ready"
 * and "Active" in the success colour.
 */
@Composable
private fun EngineStatusCard() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF08101A),
        border = BorderStroke(1.dp, AntivixBorder.copy(alpha = 0.75f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Surface(
                shape = CircleShape,
                color = AntivixGood.copy(alpha = 0.12f)
            ) {
                // Size 18dp with 2dp padding draws a 14dp check inside the tinted circle.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = AntivixGood,
                    modifier = Modifier
                        .size(18.dp)
                        .padding(2.dp)
                )
            }
            // The weighted label takes the remaining width, which pushes "Active" to the card's
            // end edge.
            Text(
                "Scan engine ready",
                modifier = Modifier.weight(1f),
                color = AntivixText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Active",
                color = AntivixGood,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Only AntivixBlueBright is internal, so other files in the module can use it. The rest of the
 * palette stays private to this file.
 */
private val AntivixBg = Color(0xFF050811)
private val AntivixPanel = Color(0xFF0B1220)
private val AntivixPanel2 = Color(0xFF0F192A)
private val AntivixBorder = Color(0xFF1C2A42)
private val AntivixBlue = Color(0xFF6A95FF)
internal val AntivixBlueBright = Color(0xFF86AAFF)
private val AntivixPink = Color(0xFFFF82B6)
private val AntivixText = Color(0xFFF2F5FA)
private val AntivixMuted = Color(0xFF98A6BC)
private val AntivixGood = Color(0xFF59D98E)
