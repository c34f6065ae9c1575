/*
 * Provides the protection settings entry point and a set of private Compose pieces for a
 * physical-protection settings screen. The public entry point passes its state flags, optional
 * message and callbacks unchanged to AntivixProtectionSettingsV37. The private pieces are a hero
 * card with an animated on/off indicator, a small eyebrow label, a status row, an icon tile and a
 * vector glyph painter. Each piece is stateless: the caller owns the enabled and ready flags and
 * receives changes through callbacks. Colours come from ProtectionV20Colors and shapes from
 * ProtectionV20Icon.
 */
package com.calteria.cyrven.ui.screens.theftguard

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteria.cyrven.ui.screens.settings.AntivixProtectionSettingsV37

/**
 * Stateless pass-through: every parameter goes by name to the same-named parameter of
 * AntivixProtectionSettingsV37, so a rename on either side has to be matched here.
 */
@Composable
fun AntivixProtectionSettingsV20(
    enabled: Boolean,
    faceEnrolled: Boolean,
    cameraGranted: Boolean,
    systemSecure: Boolean,
    adminActive: Boolean,
    overlayGranted: Boolean,
    message: String?,
    onBack: () -> Unit,
    onProtectionChange: (Boolean) -> Unit,
    onFaceAction: () -> Unit,
    onRecoveryAction: () -> Unit
) {
    AntivixProtectionSettingsV37(
        enabled = enabled,
        faceEnrolled = faceEnrolled,
        cameraGranted = cameraGranted,
        systemSecure = systemSecure,
        adminActive = adminActive,
        overlayGranted = overlayGranted,
        message = message,
        onBack = onBack,
        onProtectionChange = onProtectionChange,
        onFaceAction = onFaceAction,
        onRecoveryAction = onRecoveryAction
    )
}

/**
 * Hero card: the caller's enabled flag drives every colour and text choice, and a change from the
 * switch goes straight to onChange without local state, so the card only flips once the caller
 * recomposes with the new value.
 */
@Composable
private fun ProtectionV20Hero(enabled: Boolean, onChange: (Boolean) -> Unit) {
    val c = ProtectionV20Colors
    // Animates between 0 and 1 over 450 ms so the canvas alphas below fade instead of jumping when
    // enabled changes.
    val progress by animateFloatAsState(if (enabled) 1f else 0f, tween(450), label = "ProtectionState")
    // The Surface is transparent so the gradient drawn on the inner Column shows through, while
    // the Surface still provides the rounded 24dp border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, if (enabled) Color(0xFF39564B) else c.border)
    ) {
        Column(
            Modifier
                .background(Brush.linearGradient(listOf(Color(0xFF1B2B27), Color(0xFF11191A))))
                .padding(20.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 on the label group pushes the Switch to the trailing edge of the row.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (enabled) c.mint else c.muted))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (enabled) "KORUMA AÇIK" else "KORUMA KAPALI",
                        color = if (enabled) c.mint else c.secondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = onChange,
                    modifier = Modifier.semantics {
                        contentDescription = "Fiziksel Koruma"
                        stateDescription = if (enabled) "Açık" else "Kapalı"
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(0xFF102019),
                        checkedTrackColor = c.mint,
                        checkedBorderColor = c.mint,
                        uncheckedThumbColor = c.secondary,
                        uncheckedTrackColor = Color(0xFF293330),
                        uncheckedBorderColor = Color(0xFF52605A)
                    )
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(58.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Filled backdrop whose alpha follows progress, e.g. 0.08 when off and
                        // 0.08 + 0.07 = 0.15 when fully on.
                        drawCircle(c.mint.copy(alpha = 0.08f + progress * 0.07f))
                        // Thin ring just inside the box edge; its alpha grows from 0.18 off to
                        // 0.40 on.
                        drawCircle(
                            c.mint.copy(alpha = 0.18f + progress * 0.22f),
                            radius = size.minDimension * 0.49f,
                            style = Stroke(width = 1.dp.toPx())
                        )
                        // Accent arc from -105° sweeping 78° to -27°, which places it across the
                        // top of the ring, since Compose measures angles clockwise from three
                        // o'clock. Its alpha equals progress, so it is invisible when off. The 2dp
                        // inset on each side keeps the 2dp stroke inside the 58dp box.
                        drawArc(
                            color = c.mint.copy(progress),
                            startAngle = -105f,
                            sweepAngle = 78f,
                            useCenter = false,
                            topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
                            size = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
                            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                    // The lock glyph is drawn over the canvas and centred by the Box's content
                    // alignment.
                    ProtectionV20Glyph(
                        ProtectionV20Icon.Lock,
                        if (enabled) c.mint else c.secondary,
                        Modifier.size(30.dp)
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1 lets the headline and description take the width left after the 58dp
                // indicator and spacer.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (enabled) "Koruma devrede." else "Koruma kapalı.",
                        color = c.text,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        if (enabled) "Cihaz erişimi, belirlediğiniz doğrulamayla korunur."
                        else "Cihaz erişimini korumak için yukarıdaki anahtarı açın.",
                        color = c.secondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * Small uppercase-style section label in the muted colour; the caller supplies placement through
 * modifier.
 */
@Composable
private fun ProtectionV20Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = ProtectionV20Colors.muted,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp
    )
}

/**
 * One status line: a muted glyph, a title that takes the spare width, and a status word that shows
 * good in mint when ready or the fixed missing text in amber otherwise.
 */
@Composable
private fun ProtectionV20StatusRow(
    icon: ProtectionV20Icon,
    title: String,
    ready: Boolean,
    good: String,
    divider: Boolean
) {
    val c = ProtectionV20Colors
    Column {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProtectionV20Glyph(icon, c.muted, Modifier.size(21.dp))
            Spacer(Modifier.width(10.dp))
            Text(title, Modifier.weight(1f), color = c.text, fontSize = 12.sp, lineHeight = 17.sp)
            Spacer(Modifier.width(10.dp))
            // Capped at 100dp so a long good text cannot squeeze the title off the row.
            Text(
                if (ready) good else "Eksik",
                Modifier.widthIn(max = 100.dp),
                color = if (ready) c.mint else c.amber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The optional divider is inset by the same 14dp as the row padding so it lines up with
        // the content; callers pass false for the last row.
        if (divider) Box(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(c.border.copy(alpha = 0.6f))
        )
    }
}

/**
 * Rounded 44dp tile whose background and glyph colour both switch on active.
 */
@Composable
private fun ProtectionV20IconTile(icon: ProtectionV20Icon, active: Boolean) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(13.dp))
            .background(if (active) Color(0xFF21362E) else Color(0xFF20282F)),
        contentAlignment = Alignment.Center
    ) {
        ProtectionV20Glyph(
            icon,
            if (active) ProtectionV20Colors.mint else ProtectionV20Colors.secondary,
            Modifier.size(27.dp)
        )
    }
}

/**
 * Paints each icon from line, arc and shape calls in grid units. The single colour comes from the
 * caller, and the size comes from modifier.
 */
@Composable
private fun ProtectionV20Glyph(icon: ProtectionV20Icon, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Glyphs are laid out on a 32x32 grid scaled to the canvas size.
        val s = size.minDimension / 32f
        // Shapes use a 1.5-unit stroke while lines use 1.6 units, so both scale with the canvas.
        val stroke = Stroke(width = 1.5f * s)
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        // Helper that converts grid coordinates through p and draws with round caps. For example,
        // with s = 2 the lock keyhole runs from (32, 38) to (32, 44) pixels.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            color, p(x1, y1), p(x2, y2), strokeWidth = 1.6f * s, cap = StrokeCap.Round
        )
        // The when covers every icon case; adding a case to ProtectionV20Icon needs a matching
        // branch here.
        when (icon) {
            ProtectionV20Icon.Back -> { line(19f, 7f, 10f, 16f); line(10f, 16f, 19f, 25f) }
            ProtectionV20Icon.Chevron -> { line(12f, 8f, 20f, 16f); line(20f, 16f, 12f, 24f) }
            ProtectionV20Icon.Lock -> {
                drawRoundRect(color, p(7f, 14f), Size(18f * s, 13f * s), CornerRadius(3f * s), style = stroke)
                // Draws the upper half (180° to 360°) of a 10×17 oval whose centre is at y = 13.5,
                // which meets the lock body top at y = 14 to form the shackle.
                drawArc(
                    color, 180f, 180f, false, p(11f, 5f), Size(10f * s, 17f * s), style = stroke
                )
                line(16f, 19f, 16f, 22f)
            }
            ProtectionV20Icon.Face -> {
                // Four corner brackets, two strokes each, frame the face oval drawn next.
                line(4f,11f,4f,5f);line(4f,5f,10f,5f);line(22f,5f,28f,5f);line(28f,5f,28f,11f)
                line(4f,21f,4f,27f);line(4f,27f,10f,27f);line(22f,27f,28f,27f);line(28f,27f,28f,21f)
                drawOval(color,p(10f,8f),Size(12f*s,15f*s),style=stroke);line(13f,14f,13f,15f)
                line(19f,14f,19f,15f);line(14f,19f,18f,19f)
            }
            ProtectionV20Icon.Camera -> {
                drawRoundRect(color,p(4f,9f),Size(24f*s,17f*s),CornerRadius(3f*s),style=stroke)
                // Lens circle centred at (16, 17) with radius 5 inside the 24×17 body; the three
                // lines after it form the raised top bump.
                drawCircle(color,5f*s,p(16f,17f),style=stroke);line(10f,9f,12f,5f)
                line(12f,5f,20f,5f);line(20f,5f,22f,9f)
            }
            ProtectionV20Icon.Admin -> {
                drawCircle(color,4f*s,p(16f,9f),style=stroke)
                // A 160° arc from 190° forms the shoulders under the head circle, and the two
                // lines after it draw a check mark at the lower right.
                drawArc(color,190f,160f,false,p(6f,16f),Size(20f*s,18f*s),style=stroke)
                line(22f,23f,25f,26f);line(25f,26f,30f,20f)
            }
            ProtectionV20Icon.Overlay -> {
                drawRoundRect(color,p(7f,3f),Size(18f*s,26f*s),CornerRadius(4f*s),style=stroke)
                // Phone outline with a top bar, a bottom bar and a check mark drawn inside it.
                line(12f,7f,20f,7f);line(14f,25f,18f,25f);line(11f,17f,15f,21f);line(15f,21f,22f,12f)
            }
            ProtectionV20Icon.Key -> {
                // Key bow circle at (10, 12); the diagonal shaft and two short teeth follow.
                drawCircle(color,5f*s,p(10f,12f),style=stroke);line(14f,16f,25f,27f)
                line(19f,21f,23f,17f);line(22f,24f,26f,20f)
            }
        }
    }
}

/**
 * Same dark palette as the main settings screen (AntivixMainSettingsV21).
 */
private object ProtectionV20Colors {
    val mint = Color(0xFF90E1C0)
    val muted = Color(0xFF87949C)
    val secondary = Color(0xFFADB8BE)
    val text = Color(0xFFF0F4F5)
    val border = Color(0xFF283139)
    val amber = Color(0xFFFFCE82)
}

private enum class ProtectionV20Icon { Back, Chevron, Lock, Face, Camera, Admin, Overlay, Key }
