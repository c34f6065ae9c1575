/*
 * Compose building blocks for a settings screen: a gradient backdrop, a header with an optional
 * back button, a staggered entrance animation, pressable cards, badges, icon tiles, an animated
 * status orb, section headings, notices and a vector glyph painter. Colors come from
 * SettingsPaletteV37, and every icon is drawn by SettingsGlyphV37 from a string key. The header,
 * tile, orb and notice all reuse that painter. The animated pieces check
 * ValueAnimator.areAnimatorsEnabled so they settle at their final look when system animations are
 * off. The pieces keep no shared state, and callers can use them in any order.
 */
package com.calteria.cyrven.ui.screens.settings

import android.animation.ValueAnimator
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SettingsBackgroundV37(content: @Composable BoxScope.() -> Unit) =
    Box(Modifier.fillMaxSize().background(SettingsPaletteV37.background), Alignment.TopStart) {
        // The overlay uses matchParentSize, so it never changes the box's size, and it is drawn
        // before the content so the content sits on top. It fades the blue from 72% alpha at the
        // top to transparent at y = 1050 px.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color(0xFF102039).copy(alpha = .72f), Color.Transparent), endY = 1_050f)))
        content()
    }

@Composable
fun SettingsHeaderV37(title: String, onBack: (() -> Unit)? = null) =
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 22.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("ANTIVIX", Modifier.weight(1f), SettingsPaletteV37.white, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
            // The back button appears only when onBack is non-null. Its 48dp size gives a full
            // touch target. The glyph is drawn on a canvas and has no text, so the content
            // description is the only label screen readers get.
            if (onBack != null) Surface(onClick = onBack, modifier = Modifier.size(48.dp).semantics { contentDescription = "Geri" }, shape = CircleShape, color = SettingsPaletteV37.panel, border = BorderStroke(1.dp, SettingsPaletteV37.line)) {
                Box(contentAlignment = Alignment.Center) { SettingsGlyphV37("back", SettingsPaletteV37.white, Modifier.size(21.dp)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Heading semantics let accessibility services jump between titles.
        Text(title, Modifier.semantics { heading() }, SettingsPaletteV37.white, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-.6).sp, lineHeight = 36.sp)
    }

@Composable
fun SettingsArrivalV37(order: Int = 0, content: @Composable (Modifier) -> Unit) {
    // The setting is read on each composition. When it is off, the Animatable starts at 1, so the
    // content shows fully with no motion.
    val enabled = ValueAnimator.areAnimatorsEnabled()
    val reveal = remember { Animatable(if (enabled) 0f else 1f) }
    // Keyed on Unit, the effect runs once each time the item enters composition. The delay grows
    // with order and is capped: order 0 waits 0 ms, 2 waits 110 ms, and 4 or more waits 220 ms.
    // The fade then runs for 480 ms.
    LaunchedEffect(Unit) {
        if (enabled) { delay(minOf(order * 55L, 220L)); reveal.animateTo(1f, tween(480, easing = FastOutSlowInEasing)) } else reveal.snapTo(1f)
    }
    // Reading reveal.value inside graphicsLayer moves each animation frame to the draw phase, with
    // no recomposition. At 0 the content is invisible and 14dp lower, and at 1 it is in place. The
    // content lambda must apply this modifier for anything to animate.
    content(Modifier.graphicsLayer { alpha = reveal.value; translationY = (1f - reveal.value) * 14.dp.toPx() })
}

@Composable
fun SettingsCardV37(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, emphasized: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // This source is handed to the clickable Surface, so its press state drives both scale and
    // border color. The plain Surface never emits presses, so pressed stays false there.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A press shrinks the card to 98.5% on a spring with damping 0.85 and stiffness 550. This
    // spring settles quickly with little overshoot.
    val scale by animateFloatAsState(if (pressed) .985f else 1f, spring(.85f, 550f), label = "settingsCardPress")
    val edge by animateColorAsState(if (pressed) SettingsPaletteV37.blue.copy(alpha = .70f) else SettingsPaletteV37.line, tween(180), label = "settingsCardEdge")
    val shape = RoundedCornerShape(24.dp)
    // Emphasized cards start their gradient from a lighter blue. Both variants fade into the panel
    // color.
    val body: @Composable () -> Unit = { Column(Modifier.background(Brush.linearGradient(if (emphasized) listOf(Color(0xFF162B46), SettingsPaletteV37.panel) else listOf(Color(0xFF122034), SettingsPaletteV37.panel))), content = content) }
    // Scale through graphicsLayer changes only drawing, not layout, so neighboring items do not
    // shift while a card is pressed.
    val base = modifier.fillMaxWidth().graphicsLayer { scaleX = scale; scaleY = scale }
    if (onClick == null) Surface(base, shape, SettingsPaletteV37.panel, border = BorderStroke(1.dp, edge), content = body)
    else Surface(onClick, base, shape = shape, color = SettingsPaletteV37.panel, border = BorderStroke(1.dp, edge), interactionSource = interaction, content = body)
}

/**
 * The pill background is the badge color at 10% alpha, and a full-strength 4dp dot sits before the
 * text.
 */
@Composable
fun SettingsBadgeV37(text: String, color: Color = SettingsPaletteV37.blue) =
    Row(Modifier.background(color.copy(alpha = .10f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(Modifier.size(4.dp).background(color, CircleShape))
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }

/**
 * A 46dp rounded tile tinted at 10% alpha, with a 25dp glyph in the full color centered inside.
 */
@Composable
fun SettingsIconTileV37(kind: String, color: Color = SettingsPaletteV37.blue) =
    Box(Modifier.size(46.dp).background(color.copy(alpha = .10f), RoundedCornerShape(15.dp)), Alignment.Center) {
        SettingsGlyphV37(kind, color, Modifier.size(25.dp))
    }

@Composable
fun SettingsOrbV37(kind: String, active: Boolean, modifier: Modifier = Modifier) {
    // Window focus is read so the orb stops breathing while the window is in the background.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val animationsEnabled = ValueAnimator.areAnimatorsEnabled()
    val activation by animateFloatAsState(if (active) 1f else 0f, tween(500), label = "settingsActivation")
    // The halo only breathes while active, focused and with system animations on.
    val effectiveBreath = if (active && windowFocused && animationsEnabled) {
        // The transition is created only inside this branch. When the condition turns false, it
        // leaves composition and stops scheduling frames. Breath swings between 0.15 and 0.75 over
        // 2.6 s each way. In all other cases the effective breath is fixed at 0.15.
        val transition = rememberInfiniteTransition(label = "settingsHalo")
        val breath by transition.animateFloat(.15f, .75f, infiniteRepeatable(tween(2_600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "settingsBreath")
        breath
    } else .15f
    val color by animateColorAsState(if (active) SettingsPaletteV37.mint else SettingsPaletteV37.blue, tween(400), label = "settingsOrbColor")
    Box(modifier.size(88.dp), Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius comes from the smaller side, so the circles fit even if the modifier
            // makes the canvas non-square.
            val r = size.minDimension / 2f
            // For the halo alpha, an inactive orb stays at 0.13. A fully active orb at peak breath
            // reaches 0.13 + 1 × 0.75 × 0.07 = 0.1825. The inner ring below follows the same
            // pattern: at that peak it reaches 0.23 + 0.75 × 0.13 = 0.3275.
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = .13f + activation * effectiveBreath * .07f), Color.Transparent)), r)
            drawCircle(color.copy(alpha = .13f), r * .93f, style = Stroke(1.dp.toPx()))
            drawCircle(color.copy(alpha = .23f + activation * effectiveBreath * .13f), r * .75f, style = Stroke(1.dp.toPx()))
            // When inactive, the arc starts at -128° and sweeps 66°. When fully active, it starts
            // at -110° and sweeps 111°. The inset of 0.07r plus half of the 1.86r size puts the
            // arc's center exactly at r.
            drawArc(color.copy(alpha = .65f), -128f + activation * 18f, 66f + activation * 45f, false, Offset(r * .07f, r * .07f), Size(r * 1.86f, r * 1.86f), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        }
        SettingsGlyphV37(kind, color, Modifier.size(35.dp))
    }
}

/**
 * Section labels are marked as headings so screen readers can navigate between groups.
 */
@Composable
fun SettingsSectionV37(text: String) =
    Text(text, Modifier.padding(top = 5.dp, bottom = 10.dp).semantics { heading() }, SettingsPaletteV37.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)

/**
 * The row is a polite live region, so screen readers announce changed notice text without
 * interrupting current speech.
 */
@Composable
fun SettingsNoticeV37(text: String, modifier: Modifier = Modifier) =
    Row(modifier.fillMaxWidth().background(SettingsPaletteV37.blue.copy(alpha = .07f), RoundedCornerShape(16.dp)).padding(14.dp).semantics { liveRegion = LiveRegionMode.Polite }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 1dp top padding brings the icon down to line up with the first line of text.
        SettingsGlyphV37("info", SettingsPaletteV37.blue, Modifier.padding(top = 1.dp).size(18.dp))
        Text(text, Modifier.weight(1f), SettingsPaletteV37.secondary, fontSize = 12.sp, lineHeight = 18.sp)
    }

// Glyphs are drawn on a 24x24 grid scaled to the canvas.
@Composable
fun SettingsGlyphV37(kind: String, color: Color, modifier: Modifier) = Canvas(modifier) {
    // One grid unit equals a 24th of the smaller side. For example, on a 24 px canvas u is 1 px,
    // and a 1.65-unit stroke is 1.65 px.
    val u = size.minDimension / 24f
    // pt maps grid coordinates to pixels, so each shape below can be written in 0 to 24 grid
    // units.
    fun pt(x: Float, y: Float) = Offset(x * u, y * u)
    // line draws one rounded segment in grid units, with the same width as the shared stroke s.
    fun line(x: Float, y: Float, x2: Float, y2: Float) = drawLine(color, pt(x, y), pt(x2, y2), strokeWidth = 1.65f * u, cap = StrokeCap.Round)
    // The stroke scales with u, so glyphs look the same weight at every size.
    val s = Stroke(1.65f * u, cap = StrokeCap.Round)
    // An unknown kind matches the else branch and draws nothing, with no error.
    when (kind) {
        "camera" -> { drawRoundRect(color, pt(3f, 7f), Size(18f * u, 14f * u), CornerRadius(3f * u), style = s); drawCircle(color, 4f * u, pt(12f, 14f), style = s); line(7f, 7f, 9f, 3f); line(9f, 3f, 15f, 3f); line(15f, 3f, 17f, 7f) }
        "shield" -> { val path = Path().apply { moveTo(12f * u, 2f * u); lineTo(21f * u, 6f * u); lineTo(20f * u, 14f * u); quadraticBezierTo(18f * u, 19f * u, 12f * u, 22f * u); quadraticBezierTo(6f * u, 19f * u, 4f * u, 14f * u); lineTo(3f * u, 6f * u); close() }; drawPath(path, color, style = s); line(8f, 12f, 11f, 15f); line(11f, 15f, 16f, 9f) }
        "key" -> { drawCircle(color, 4.5f * u, pt(7f, 8f), style = s); line(10.5f, 11.5f, 21f, 22f); line(15f, 16f, 18f, 13f); line(18f, 19f, 21f, 16f) }
        "back" -> { line(14f, 5f, 7f, 12f); line(7f, 12f, 14f, 19f) }
        "down" -> { line(6f, 9f, 12f, 15f); line(12f, 15f, 18f, 9f) }
        "face" -> { listOf(listOf(3f,3f,1f,1f), listOf(21f,3f,-1f,1f), listOf(3f,21f,1f,-1f), listOf(21f,21f,-1f,-1f)).forEach { (x,y,dx,dy) -> line(x,y,x+dx*4f,y); line(x,y,x,y+dy*4f) }; drawOval(color, pt(7f,5f), Size(10f*u,14f*u), style = s); drawCircle(color, .6f*u, pt(10f,10f)); drawCircle(color, .6f*u, pt(14f,10f)); line(10f,14f,14f,14f) }
        "info" -> { drawCircle(color, 9f * u, pt(12f, 12f), style = s); drawCircle(color, .9f * u, pt(12f, 7f)); line(12f, 11f, 12f, 17f) }
        "lock" -> { drawRoundRect(color, pt(5f, 10f), Size(14f * u, 11f * u), CornerRadius(2.5f * u), style = s); drawArc(color, 180f, 180f, false, pt(8f, 3f), Size(8f * u, 13f * u), style = s); line(12f, 14f, 12f, 17f) }
        "arrow" -> { line(9f, 6f, 15f, 12f); line(15f, 12f, 9f, 18f) }
        "check" -> { line(5f, 12f, 10f, 17f); line(10f, 17f, 19f, 7f) }
        "phone" -> { drawRoundRect(color, pt(6f, 2f), Size(12f * u, 20f * u), CornerRadius(3f * u), style = s); line(10f, 5f, 14f, 5f); line(10f, 19f, 14f, 19f) }
        "voice" -> { drawRoundRect(color, pt(9f, 2f), Size(6f * u, 12f * u), CornerRadius(3f * u), style = s); drawArc(color, 0f, 180f, false, pt(5f, 6f), Size(14f * u, 12f * u), style = s); line(5f, 11f, 5f, 12f); line(19f, 11f, 19f, 12f); line(12f, 18f, 12f, 22f); line(8f, 22f, 16f, 22f) }
        else -> Unit
    }
}
