/*
 * Renders the home-scan remediation screen with Jetpack Compose. The public HomeRemediationScreen
 * only passes its back callback on to AntivixRemediationFlowV54. The private composables are the
 * building blocks: a background glow, a top bar, a hero card whose accent depends on whether items
 * are pending, a pair of counters, one card per finding, two button styles and a status banner.
 * Most cards wrap AntivixSurface, which adds the shared 1dp border, and every color comes from the
 * private Avx constants at the end. None of these composables keeps state: each draws only from
 * its parameters and reports user actions only through the lambdas it receives.
 */
package com.calteria.cyrven.ui.screens.homescan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Public entry point. It keeps no state and passes onBack on unchanged, so back handling depends
 * entirely on the callback and the flow that receives it.
 */
@Composable
fun HomeRemediationScreen(
    onBack: () -> Unit
) {

    AntivixRemediationFlowV54(
        onBack = onBack
    )

}

/**
 * The clean-up screen drawn from the building blocks below: the findings of the last scan that can
 * be acted on, their counts, the status message and the two actions. Both actions are hidden while
 * work is running or nothing is left to do.
 */
@Composable
internal fun AntivixHomeRemediationV32(
    hasReport: Boolean,
    findings: List<com.calteria.cyrven.security.homescan.HomeScanFinding>,
    message: String?,
    onBack: () -> Unit,
    onRemove: () -> Unit,
    onOpenNextApplication: (() -> Unit)?,
    isWorking: Boolean,
    verifiedRemovals: Int
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AvxBg)
    ) {
        CanvasBackground()
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { RemediationTopBar(onBack = onBack) }
            if (hasReport) item { RemediationHero(hasItems = findings.isNotEmpty(), itemCount = findings.size) }
            if (message != null) item { StatusMessage(text = message) }
            if (!hasReport) {
                item {
                    com.calteria.cyrven.ui.components.AppEmptyState(
                        title = "Tarama sonucu yok",
                        description = "Arındırma için önce cihazı tara.",
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                }
            } else if (findings.isEmpty()) {
                item { EmptyRemediationState() }
            } else {
                item {
                    RemediationSummary(
                        malicious = findings.count { it.kind == com.calteria.cyrven.security.homescan.HomeFindingKind.MALICIOUS },
                        suspicious = findings.count { it.kind == com.calteria.cyrven.security.homescan.HomeFindingKind.SUSPICIOUS }
                    )
                }
                items(findings.size) { index -> RemediationFindingCard(finding = findings[index]) }
                if (!isWorking) {
                    item { AntivixActionButton(text = "ARINDIR", color = AvxRed, onClick = onRemove) }
                    if (onOpenNextApplication != null) {
                        item { AntivixSecondaryButton(text = "Sıradaki uygulamayı kaldır", onClick = onOpenNextApplication) }
                    }
                }
            }
            if (verifiedRemovals > 0) {
                item {
                    Text(
                        text = "$verifiedRemovals öğenin kaldırıldığı doğrulandı.",
                        color = AntivixSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Fills its parent and draws one radial glow near the top-right corner. Center and radius are
 * fractions of the canvas size. On a 400x800 canvas the center is (328, 80) and the radius is
 * min(400, 800) * 0.5 = 200. The gradient radius equals the circle radius, so the fade reaches
 * transparent exactly at the circle's edge and leaves no hard rim.
 */
@Composable
private fun CanvasBackground() {
    Canvas(
        modifier = Modifier.fillMaxSize()
    ) {
        // The brush center and the circle center must stay equal. If only one of them changes, the
        // glow shifts off-center and is cut off sharply at the circle edge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0x102D6BC2),
                    Color.Transparent
                ),
                center = Offset(
                    x = size.width * 0.82f,
                    y = size.height * 0.10f
                ),
                radius = size.minDimension * 0.50f
            ),
            radius = size.minDimension * 0.50f,
            center = Offset(
                x = size.width * 0.82f,
                y = size.height * 0.10f
            )
        )
    }
}

@Composable
private fun RemediationTopBar(
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Modifier order matters here. Clip comes before clickable, so the press ripple stays
        // inside the circle. Padding comes after clickable, so the padded area is part of the tap
        // target.
        Text(
            text = "‹",
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onBack)
                .padding(
                    horizontal = 9.dp,
                    vertical = 4.dp
                ),
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(
            modifier = Modifier.size(4.dp)
        )

        Text(
            text = "Arındırma",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * hasItems chooses the accent, the glyph and both headline texts. itemCount appears only when
 * hasItems is true, and nothing links the two values, so the caller must keep them consistent. For
 * example, hasItems=false with itemCount=3 still shows the clean-device text.
 */
@Composable
private fun RemediationHero(
    hasItems: Boolean,
    itemCount: Int
) {
    val accent = if (hasItems) {
        AvxRed
    } else {
        AntivixGreen
    }

    // The shadow uses the same 26dp shape as the surface, so the shadow's corners match the card's
    // rounded corners.
    AntivixSurface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(26.dp)
            ),
        shape = RoundedCornerShape(26.dp),
        color = AvxCard
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(
                        accent.copy(alpha = 0.12f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (hasItems) "!" else "✓",
                    color = accent,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            Spacer(
                modifier = Modifier.size(13.dp)
            )

            // weight(1f) gives this column all the width left after the 58dp icon and the 13dp
            // spacer. Long text therefore wraps instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = if (hasItems) {
                        "GÜVENLİK ARINDIRMA"
                    } else {
                        "CİHAZ TEMİZ"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = accent,
                    fontWeight = FontWeight.ExtraBold
                )

                Text(
                    text = if (hasItems) {
                        "$itemCount öğe için işlem bekliyor."
                    } else {
                        "Arındırılması gereken herhangi bir öğe yok."
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold
                )

                Text(
                    text = "Silme ve kaldırma işlemleri yalnızca açık onayından sonra başlatılır.",
                    style = MaterialTheme.typography.bodySmall,
                    color = AntivixSecondary
                )
            }
        }
    }
}

/**
 * Overrides AntivixSurface's default fill and border with its own translucent values and puts the
 * shared AppEmptyState inside, padded vertically.
 */
@Composable
private fun EmptyRemediationState() {
    AntivixSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(23.dp),
        color = Color(0xC709211B),
        borderColor = Color(0x3949E2A8)
    ) {
        com.calteria.cyrven.ui.components.AppEmptyState(
            title = "Bekleyen öğe yok",
            description = "Son başarılı taramada arındırma gerektiren finding bulunmadı.",
            modifier = Modifier.padding(vertical = 16.dp)
        )
    }
}

/**
 * Two counters sit side by side. Each gets weight(1f), so they split the row evenly however many
 * digits the values have. Top alignment keeps both cards starting on the same line when their
 * heights differ.
 */
@Composable
private fun RemediationSummary(
    malicious: Int,
    suspicious: Int
) {
    AntivixSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = AvxCard2
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            RemediationCount(
                label = "ZARARLI",
                value = malicious,
                color = AvxRed,
                modifier = Modifier.weight(1f)
            )

            RemediationCount(
                label = "ŞÜPHELİ",
                value = suspicious,
                color = AvxAmber,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * modifier has no default, so every caller must pass one; here it carries the weight from the
 * parent Row. It uses a plain Surface, so unlike AntivixSurface it draws no border.
 */
@Composable
private fun RemediationCount(
    label: String,
    value: Int,
    color: Color,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = AvxDeep
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 13.dp
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value.toString(),
                color = color,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold
            )

            Text(
                text = label,
                color = AntivixSecondary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Both when expressions over finding.kind have no else branch. A when used as an expression must
 * be exhaustive, so adding a new kind will not compile until both blocks here get a matching
 * branch.
 */
@Composable
private fun RemediationFindingCard(
    finding: com.calteria.cyrven.security.homescan.HomeScanFinding
) {
    // The accent is computed once and reused for both the dot and the kind label, which keeps them
    // the same color.
    val accent = when (finding.kind) {
        com.calteria.cyrven.security.homescan.HomeFindingKind.MALICIOUS ->
            AvxRed

        com.calteria.cyrven.security.homescan.HomeFindingKind.SUSPICIOUS ->
            AvxAmber

        com.calteria.cyrven.security.homescan.HomeFindingKind.WARNING ->
            AvxBlue
    }

    AntivixSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = AvxCard2
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(accent)
                )

                Spacer(
                    modifier = Modifier.size(8.dp)
                )

                Text(
                    text = when (finding.kind) {
                        com.calteria.cyrven.security.homescan.HomeFindingKind.MALICIOUS ->
                            "ZARARLI"

                        com.calteria.cyrven.security.homescan.HomeFindingKind.SUSPICIOUS ->
                            "ŞÜPHELİ"

                        com.calteria.cyrven.security.homescan.HomeFindingKind.WARNING ->
                            "BİLGİ"
                    },
                    color = accent,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            Text(
                text = finding.title,
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = finding.description,
                color = AntivixSecondary,
                style = MaterialTheme.typography.bodySmall
            )

            // The path row is shown only when the path is non-null and not blank. Otherwise
            // nothing is emitted, so spacedBy adds no empty 6dp gap for it.
            finding.path
                ?.takeIf { path ->
                    path.isNotBlank()
                }
                ?.let { path ->
                    Text(
                        text = path,
                        color = AvxMutedText,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

            // The package name follows the same non-null, non-blank rule and always appears after
            // the path when both exist.
            finding.packageName
                ?.takeIf { packageName ->
                    packageName.isNotBlank()
                }
                ?.let { packageName ->
                    Text(
                        text = packageName,
                        color = AvxMutedText,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
        }
    }
}

/**
 * Primary action button, 58dp tall, with a shadow that uses the same 17dp shape as the button.
 * color sets only the container; the label is always white.
 */
@Composable
private fun AntivixActionButton(
    text: String,
    color: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .shadow(
                elevation = 9.dp,
                shape = RoundedCornerShape(17.dp)
            ),
        shape = RoundedCornerShape(17.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color
        )
    ) {
        Text(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * Secondary style: lower height, no shadow and a fixed container color, so it reads as less
 * prominent next to AntivixActionButton.
 */
@Composable
private fun AntivixSecondaryButton(
    text: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF17283C)
        )
    ) {
        Text(
            text = text,
            color = AvxText,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * Bordered banner that always shows its text in AvxAmber on a translucent fill. Callers choose
 * only the wording.
 */
@Composable
private fun StatusMessage(
    text: String
) {
    AntivixSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = Color(0xA81D1A10),
        borderColor = Color(0x36FFC857)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(13.dp),
            color = AvxAmber,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Thin wrapper around Surface that always draws a 1dp border. Callers can change borderColor, but
 * the border itself is always added.
 */
@Composable
private fun AntivixSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(22.dp),
    color: Color = AvxCard,
    borderColor: Color = AvxBorder,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = color,
        border = BorderStroke(
            width = 1.dp,
            color = borderColor
        ),
        content = content
    )
}

/**
 * Each value is an ARGB long with alpha in the top byte. Constants that do not start with 0xFF are
 * translucent and blend with whatever lies beneath them.
 */
private val AvxBg = Color(0xFF050A12)
private val AvxCard = Color(0xFF0A1623)
private val AvxCard2 = Color(0xFF0C1927)
private val AvxDeep = Color(0xFF07111B)
private val AvxBorder = Color(0x4C31516F)
private val AvxBlue = Color(0xFF6797FF)
internal val AntivixGreen = Color(0xFF49E2A8)
private val AvxAmber = Color(0xFFFFC857)
private val AvxRed = Color(0xFFFF526B)
internal val AntivixSecondary = Color(0x9CB3C6D9)
private val AvxMutedText = Color(0x6689A4BC)
private val AvxText = Color(0xFFE5EDF6)
