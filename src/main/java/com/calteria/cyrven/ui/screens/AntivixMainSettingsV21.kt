/*
 * Forwards the public settings entry point to another composable with the same arguments, and
 * defines a private palette and helpers that draw a settings row and small stroked icons. A row
 * pairs a tinted icon tile with a title and detail text. Each icon is chosen by a string key and
 * drawn on a Canvas from coordinates on a 24-unit grid.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteria.cyrven.ui.screens.settings.AntivixMainSettingsV37

private val MainInk = Color(0xFF090C10)
private val MainCard = Color(0xFF13191F)
private val MainEdge = Color(0xFF283139)
private val MainWhite = Color(0xFFF0F4F5)
private val MainSecondary = Color(0xFFADB8BE)
private val MainMuted = Color(0xFF87949C)
private val MainMint = Color(0xFF90E1C0)
private val MainAmber = Color(0xFFFFCE82)

/**
 * The three arguments are passed through unchanged and in the same order, so this entry point
 * shows whatever AntivixMainSettingsV37 shows.
 */
@Composable
fun AntivixMainSettingsV21(
    enabled: Boolean,
    onOpenPhysicalProtection: () -> Unit,
    onBack: () -> Unit
) = AntivixMainSettingsV37(enabled, onOpenPhysicalProtection, onBack)

@Composable
private fun MainSettingsMethod(symbol: String, title: String, detail: String, accent: Color) {
    // The tile has a fixed width and the text column takes the rest through weight(1f), so long
    // text wraps instead of pushing the tile aside.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(36.dp).background(Color(0xFF222D30), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A 20 dp glyph centered in the 36 dp tile leaves 8 dp on each side, and the accent is
            // drawn at 85% alpha.
            MainSettingsGlyph(symbol, accent.copy(alpha = 0.85f), Modifier.size(20.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = MainWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Text(detail, color = MainSecondary, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

@Composable
private fun MainSettingsGlyph(kind: String, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Glyphs are laid out on a 24-unit grid scaled to the canvas.
        val u = size.minDimension / 24f
        val s = Stroke(1.7f * u, cap = StrokeCap.Round)
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        // The line helper repeats the width and cap of s, so lines match the stroked circles,
        // ovals and arcs.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, p(x1, y1), p(x2, y2), strokeWidth = 1.7f * u, cap = StrokeCap.Round)
        // A kind with no matching branch draws nothing, since this when has no else.
        when (kind) {
            "key" -> {
                drawCircle(color, 5f * u, p(8f, 8f), style = s)
                line(11.5f, 11.5f, 21f, 21f)
                line(16f, 16f, 19f, 13f)
                line(19f, 19f, 22f, 16f)
            }
            "face" -> {
                // Each entry holds a corner's x and y plus horizontal and vertical signs, so both
                // 5-unit arms point inward. For example, (21, 3, -1, 1) draws from (21, 3) to (16,
                // 3) and down to (21, 8).
                listOf(listOf(3f, 3f, 1f, 1f), listOf(21f, 3f, -1f, 1f), listOf(3f, 21f, 1f, -1f), listOf(21f, 21f, -1f, -1f)).forEach {
                    val (x, y, hx, vy) = it
                    line(x, y, x + hx * 5f, y)
                    line(x, y, x, y + vy * 5f)
                }
                drawOval(color, p(7f, 5f), Size(10f * u, 14f * u), style = s)
                drawCircle(color, 0.7f * u, p(10f, 10f))
                drawCircle(color, 0.7f * u, p(14f, 10f))
                line(10f, 14f, 14f, 14f)
            }
            "lock" -> {
                drawRoundRect(color, p(5f, 10f), Size(14f * u, 11f * u), CornerRadius(2f * u, 2f * u), style = s)
                // Starting at 180° and sweeping 180° clockwise traces the top half of an oval
                // centered at (12, 9). This draws the shackle from y 9 up to y 3, just above the
                // body's top edge at y 10.
                drawArc(color, 180f, 180f, false, p(8f, 3f), Size(8f * u, 12f * u), style = s)
                line(12f, 14f, 12f, 17f)
            }
            "arrow" -> {
                // The path is left open and stroked, giving a chevron with its point at (16, 12).
                val path = Path().apply {
                    moveTo(9f * u, 5f * u)
                    lineTo(16f * u, 12f * u)
                    lineTo(9f * u, 19f * u)
                }
                drawPath(path, color, style = s)
            }
            "voice" -> {
                drawRoundRect(color, p(9f, 2f), Size(6f * u, 12f * u), CornerRadius(3f * u, 3f * u), style = s)
                // Sweeping 0° to 180° traces the lower half of an oval centered at (12, 12), which
                // bottoms out at y 18 where the stand line begins.
                drawArc(color, 0f, 180f, false, p(5f, 6f), Size(14f * u, 12f * u), style = s)
                line(5f, 12f, 5f, 11f)
                line(19f, 12f, 19f, 11f)
                line(12f, 18f, 12f, 22f)
                line(8f, 22f, 16f, 22f)
            }
        }
    }
}
