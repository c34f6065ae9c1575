/*
 * Builds a scan landing screen in Compose: a fading wordmark above a lazy list of category cards,
 * each with a canvas-drawn artwork tile, a title, a description and a full-width action button.
 * Every entrance animation starts from enteredV23, a latch that is false on first composition and
 * turns true after a delay. animateFloatAsState then eases a 0..1 reveal value that drives alpha,
 * vertical offset or how much of an outline is traced. Cards stagger their delays by list index,
 * so lower cards appear later. The two built-in categories come first and caller-supplied ones are
 * appended after them, and each card's button calls its category's onClick directly.
 */
package com.calteria.cyrven.ui.screens.scan

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shared palette: ink is the page base and the button text, paper is headline text, muted is body
 * copy, and ice is the accent for outlines, artwork strokes and the button fill.
 */
private val ScanInkV23 = Color(0xFF060B14)

private val ScanPaperV23 = Color(0xFFF0F5FD)

private val ScanMutedV23 = Color(0xFFA5B3C9)

private val ScanIceV23 = Color(0xFF9DC7FF)

/**
 * Entrance latch: returns `false` on first composition and flips to `true`
 * once [delayMillis] has passed, so callers can animate an element in.
 */
@Composable
private fun enteredV23(delayMillis: Long = 0): Boolean {
    // remember keeps the flag across recompositions; without it every recomposition would recreate
    // it as false and the element would never stay entered.
    var entered by remember { mutableStateOf(false) }
    // The Unit key runs the effect once per entry into the composition. If the caller leaves the
    // composition, for example a lazy item scrolled away, the coroutine is cancelled, and on
    // return the latch restarts at false and the delay plays again.
    LaunchedEffect(Unit) {
        delay(delayMillis)
        entered = true
    }
    // The first composition always sees false, so an animateFloatAsState fed by this value starts
    // at 0 and animates to 1 only after the flag flips.
    return entered
}

/**
 * Scan-tab landing page: the "ANTIVIX" wordmark followed by the device scan,
 * APK scan and any additional category cards in a single centred column.
 */
@Composable
fun AntivixScanLandingV23(
    onApkClick: () -> Unit,
    onDeviceClick: () -> Unit,
    additionalCategories: List<AntivixScanCategoryV23> = emptyList()
) {
    // The target is 0 on the first frame and becomes 1 once the undelayed latch flips, after which
    // the wordmark eases in over 360 ms.
    val brandReveal by animateFloatAsState(
        targetValue = if (enteredV23(0)) 1f else 0f,
        animationSpec = tween(360, easing = FastOutSlowInEasing),
        label = "Wordmark entrance"
    )
    // The list is rebuilt on every recomposition. The built-in ids "device" and "apk" end up
    // inside lazy keys, so an additional category that reuses either id produces a duplicate key,
    // which LazyColumn rejects.
    val categories = listOf(
        AntivixScanCategoryV23(
            id = "device",
            title = "Cihaz Tarama",
            description = "Hızlı veya derin tarama ile cihazının güvenliğini incele.",
            actionLabel = "Cihaz Taramasını Aç",
            onClick = onDeviceClick,
            artwork = { DeviceArtworkV52(Modifier.fillMaxSize()) }
        ),
        AntivixScanCategoryV23(
            id = "apk",
            title = "APK Derin Tarama",
            description = "APK dosyanı seç, güvenlik risklerini ayrıntılı incele.",
            actionLabel = "APK Seç ve Tara",
            onClick = onApkClick,
            artwork = { ApkArtworkV23(Modifier.fillMaxSize()) }
        )
    ) + additionalCategories

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A1424), ScanInkV23, ScanInkV23)
                )
            ),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn(max = 560.dp) followed by fillMaxWidth fills the screen up to 560dp, and the
        // parent's TopCenter alignment centres the column on wider screens. The large bottom
        // padding lets the last card scroll well clear of the bottom edge.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 28.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This key differs from every category key because those always start with
            // "category:", so the wordmark can never collide with a category id.
            item(key = "antivix_wordmark") {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "ANTIVIX",
                        modifier = Modifier.graphicsLayer {
                            alpha = brandReveal
                            // Example: at reveal 0 the text is invisible and 8dp low; at 0.5 it is
                            // half transparent and 4dp low; at 1 it is opaque and in place. The
                            // state is read inside graphicsLayer, so animation frames redraw the
                            // layer without recomposing the Text.
                            translationY = (1f - brandReveal) * 8.dp.toPx()
                        },
                        color = ScanPaperV23,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 4.sp
                    )
                }
            }
            // The index sets each card's entrance delay, and the prefixed id keeps item identity
            // stable when categories are added or reordered.
            itemsIndexed(categories, key = { _, category -> "category:" + category.id }) { index, category ->
                AntivixScanCategoryCardV23(category, index = index)
            }
        }
    }
}

/**
 * Draws a phone holding a shield and check mark. Its reveal waits 100 ms and then runs for 750 ms,
 * fading in the phone outline and check mark while tracing the shield outline.
 */
@Composable
private fun DeviceArtworkV52(modifier: Modifier) {
    val reveal by animateFloatAsState(
        targetValue = if (enteredV23(0)) 1f else 0f,
        animationSpec = tween(
            durationMillis = 750,
            delayMillis = 100,
            easing = FastOutSlowInEasing
        ),
        label = "Device outline"
    )
    // Clearing semantics with an empty block hides this decorative drawing from accessibility
    // services.
    Canvas(modifier.clearAndSetSemantics { }) {
        // Shapes are laid out on a 184-unit square fitted to the smaller side. In the 88dp card
        // tile one unit is about 0.48dp, so the 112-unit glow radius is about 54dp, wider than the
        // 44dp half-tile; the tile's clip trims it.
        val unit = minOf(size.width / 184f, size.height / 184f)
        val origin = Offset(size.width / 2f, size.height / 2f)
        // Maps design coordinates, with the origin at the centre and y growing downward, to canvas
        // pixels.
        fun point(x: Float, y: Float) = origin + Offset(x * unit, y * unit)
        drawCircle(
            Brush.radialGradient(
                listOf(ScanIceV23.copy(alpha = 0.13f), Color.Transparent),
                center = origin,
                radius = unit * 112f
            ),
            radius = unit * 112f, center = origin
        )
        // Two thin rings at radii 82 and 90 units, the inner one more opaque.
        drawCircle(
            Color(0xFF324B69).copy(alpha = 0.52f),
            radius = unit * 82f,
            center = origin,
            style = Stroke(unit)
        )
        drawCircle(
            Color(0xFF324B69).copy(alpha = 0.22f),
            radius = unit * 90f,
            center = origin,
            style = Stroke(unit)
        )

        // Phone body with an outline that fades in with the reveal.
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(Color(0xFF223C5B), Color(0xFF12243C))),
            topLeft = point(-39f, -62f),
            size = Size(78f * unit, 124f * unit),
            cornerRadius = CornerRadius(10f * unit)
        )
        // The outline alpha rises from 0 to 0.84 with the reveal, while the filled body above is
        // drawn fully from the first frame.
        drawRoundRect(
            color = ScanIceV23.copy(alpha = reveal * 0.84f),
            topLeft = point(-39f, -62f),
            size = Size(78f * unit, 124f * unit),
            cornerRadius = CornerRadius(10f * unit),
            style = Stroke(width = unit * 1.8f)
        )
        // Top and bottom slots sit at y -54 and 52, just inside the body, which spans -62 to 62.
        drawRoundRect(
            ScanIceV23.copy(alpha = 0.45f),
            topLeft = point(-12f, -54f),
            size = Size(24f * unit, 3f * unit),
            cornerRadius = CornerRadius(1.5f * unit)
        )
        drawRoundRect(
            ScanIceV23.copy(alpha = 0.4f),
            topLeft = point(-12f, 52f),
            size = Size(24f * unit, 3f * unit),
            cornerRadius = CornerRadius(1.5f * unit)
        )

        // Centred shield mark; its outline is traced as the reveal grows.
        val shield = Path().apply {
            // The shield starts at its top point (0, -29), goes right to the shoulder, down the
            // right side, curves to the bottom tip at (0, 33), then mirrors up the left side.
            moveTo(point(0f, -29f).x, point(0f, -29f).y)
            lineTo(point(25f, -19f).x, point(25f, -19f).y)
            lineTo(point(23f, 3f).x, point(23f, 3f).y)
            cubicTo(
                point(21f, 19f).x, point(21f, 19f).y,
                point(8f, 29f).x, point(8f, 29f).y,
                point(0f, 33f).x, point(0f, 33f).y
            )
            cubicTo(
                point(-8f, 29f).x, point(-8f, 29f).y,
                point(-21f, 19f).x, point(-21f, 19f).y,
                point(-23f, 3f).x, point(-23f, 3f).y
            )
            lineTo(point(-25f, -19f).x, point(-25f, -19f).y)
            close()
        }
        // A faint full fill is always drawn, so the shield's shape is visible before its outline
        // is traced.
        drawPath(shield, color = ScanIceV23.copy(alpha = 0.08f))
        val shieldOutline = Path()
        // forceClosed makes the measured length include the closing edge. getSegment copies the
        // first length * reveal of the perimeter, so at reveal 0.5 the stroke runs from the top
        // point around the right side to about the bottom tip.
        PathMeasure().apply { setPath(shield, true); getSegment(0f, length * reveal, shieldOutline, true) }
        drawPath(
            shieldOutline,
            color = ScanIceV23.copy(alpha = 0.82f),
            style = Stroke(unit * 1.8f)
        )
        // The check mark is not traced; it fades in, reaching full opacity when the reveal reaches
        // 1.
        drawPath(
            Path().apply {
                moveTo(point(-11f, 1f).x, point(-11f, 1f).y)
                lineTo(point(-3f, 9f).x, point(-3f, 9f).y)
                lineTo(point(13f, -8f).x, point(13f, -8f).y)
            },
            color = ScanIceV23.copy(alpha = reveal),
            style = Stroke(unit * 2.5f, cap = StrokeCap.Round)
        )

        // Corner brackets on both sides of the phone.
        listOf(-1f, 1f).forEach { side ->
            val x = 76f * side
            // Each pair draws an L: a vertical arm from y ±28 to ±47, then a 17-unit arm toward
            // the centre. For side -1 the lines are (-76, -28) to (-76, -47), then to (-59, -47).
            listOf(-28f to -47f, 28f to 47f).forEach { (edge, inner) ->
                drawLine(
                    ScanIceV23.copy(alpha = 0.55f),
                    point(x, edge),
                    point(x, inner),
                    strokeWidth = unit * 1.4f
                )
                drawLine(
                    ScanIceV23.copy(alpha = 0.55f),
                    point(x, inner),
                    point(x - 17f * side, inner),
                    strokeWidth = unit * 1.4f
                )
            }
        }
    }
}

/**
 * Renders one category as a rounded card that fades and rises in after an index-based delay, with
 * an artwork tile and title in a row, the description below, and a button that shrinks slightly
 * while pressed.
 */
@Composable
fun AntivixScanCategoryCardV23(
    category: AntivixScanCategoryV23,
    index: Int = 0
) {
    // Example delays: index 0 waits 70 ms, index 1 waits 120 ms, and index 4 or higher waits 270
    // ms. A negative index is treated as 0.
    val rawDelay = (index.coerceIn(0, 4) * 50L) + 70L
    val entered = enteredV23(rawDelay)
    val reveal by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(440, easing = FastOutSlowInEasing),
        label = "Category entrance"
    )
    // The same source is passed to the Button, so pressed reflects presses on that button and
    // drives the scale below.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed, the button scales to 97.5% over 120 ms and springs back when released.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = tween(120),
        label = "Action press"
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = reveal
                // The card starts 18dp low and transparent and settles as the reveal reaches 1.
                translationY = (1f - reveal) * 18.dp.toPx()
            },
        shape = RoundedCornerShape(26.dp),
        color = Color(0xFF101B2C),
        border = BorderStroke(1.dp, Color(0xFF2C405B))
    ) {
        // The Surface clips its content to its 26dp shape, so this gradient inherits the rounded
        // corners.
        Column(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF172B44),
                            Color(0xFF101B2C),
                            Color(0xFF0D1625)
                        )
                    )
                )
                .padding(22.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Positional arguments are the modifier, the shape and the colour, giving an 88dp
                // tile.
                Surface(
                    Modifier.size(88.dp),
                    RoundedCornerShape(20.dp),
                    Color(0xFF14273F),
                    border = BorderStroke(1.dp, ScanIceV23.copy(alpha = 0.14f))
                ) {
                    // Clip the artwork to the tile's rounded corners.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(20.dp))
                            .clearAndSetSemantics { },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The artwork lambda draws into the full 88dp tile; the parent Box clears
                        // its semantics, so the drawing stays hidden from accessibility.
                        category.artwork()
                    }
                }
                // weight(1f) gives the title all remaining row width, so long titles wrap instead
                // of squeezing the fixed tile.
                Text(
                    category.title,
                    Modifier.weight(1f),
                    color = ScanPaperV23,
                    fontSize = 25.sp,
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                category.description,
                color = ScanMutedV23,
                fontSize = 15.sp,
                lineHeight = 23.sp
            )
            Spacer(Modifier.height(24.dp))
            // The click is forwarded unchanged from the category, and the press scale is applied
            // in a graphics layer, so layout size does not change.
            Button(
                onClick = category.onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .graphicsLayer {
                        scaleX = pressScale
                        scaleY = pressScale
                    },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ScanIceV23,
                    contentColor = ScanInkV23
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 15.dp),
                interactionSource = interaction
            ) {
                Text(
                    category.actionLabel,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Draws a document with a folded corner, corner brackets and an accent bar, with "APK" text
 * centred on top. It uses the same 100 ms delay and 750 ms trace as the device artwork.
 */
@Composable
private fun ApkArtworkV23(modifier: Modifier) {
    val reveal by animateFloatAsState(
        targetValue = if (enteredV23(0)) 1f else 0f,
        animationSpec = tween(
            durationMillis = 750,
            delayMillis = 100,
            easing = FastOutSlowInEasing
        ),
        label = "File outline"
    )
    Box(modifier.clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Uses the same 184-unit fitted grid as the device artwork, so both tiles match in
            // scale.
            val unit = minOf(size.width / 184f, size.height / 184f)
            val origin = Offset(size.width / 2f, size.height / 2f)
            fun point(x: Float, y: Float) = origin + Offset(x * unit, y * unit)
            drawCircle(
                Brush.radialGradient(
                    listOf(ScanIceV23.copy(alpha = 0.13f), Color.Transparent),
                    center = origin,
                    radius = unit * 112f
                ),
                radius = unit * 112f, center = origin
            )
            drawCircle(
                Color(0xFF324B69).copy(alpha = 0.52f),
                radius = unit * 82f,
                center = origin,
                style = Stroke(unit)
            )
            drawCircle(
                Color(0xFF324B69).copy(alpha = 0.22f),
                radius = unit * 90f,
                center = origin,
                style = Stroke(unit)
            )
            // The outline starts at the top-left corner (-43, -61), runs to the fold start at (19,
            // -61), cuts diagonally to (43, -37), then goes down, across and closes, making the
            // body 86 by 122 units.
            val doc = Path().apply {
                moveTo(point(-43f, -61f).x, point(-43f, -61f).y)
                lineTo(point(19f, -61f).x, point(19f, -61f).y)
                lineTo(point(43f, -37f).x, point(43f, -37f).y)
                lineTo(point(43f, 61f).x, point(43f, 61f).y)
                lineTo(point(-43f, 61f).x, point(-43f, 61f).y)
                close()
            }
            drawPath(
                doc,
                Brush.verticalGradient(listOf(Color(0xFF223C5B), Color(0xFF12243C)))
            )
            val outline = Path()
            // The traced outline begins at the top-left corner and advances clockwise as the
            // reveal grows, with the closing left edge drawn last.
            PathMeasure().apply { setPath(doc, true); getSegment(0f, length * reveal, outline, true) }
            drawPath(
                outline,
                ScanIceV23.copy(alpha = 0.84f),
                style = Stroke(unit * 1.5f)
            )
            // Document fold (top-right corner).
            drawPath(
                Path().apply {
                    // The fold is drawn as an open two-segment stroke from the top edge down to y
                    // -37 and across to the right edge, and it does not animate.
                    moveTo(point(19f, -61f).x, point(19f, -61f).y)
                    lineTo(point(19f, -37f).x, point(19f, -37f).y)
                    lineTo(point(43f, -37f).x, point(43f, -37f).y)
                },
                ScanIceV23.copy(alpha = 0.6f),
                style = Stroke(unit * 1.5f)
            )
            // Corner brackets on both sides of the document.
            listOf(-1f, 1f).forEach { side ->
                val x = 78f * side
                // Same L-shaped brackets as the device artwork, but placed at x ±78 with 18-unit
                // arms reaching y ±48.
                listOf(-28f to -48f, 28f to 48f).forEach { (edgeY, innerY) ->
                    drawLine(
                        ScanIceV23.copy(alpha = 0.55f),
                        point(x, edgeY),
                        point(x, innerY),
                        strokeWidth = unit * 1.4f
                    )
                    drawLine(
                        ScanIceV23.copy(alpha = 0.55f),
                        point(x, innerY),
                        point(x - 18f * side, innerY),
                        strokeWidth = unit * 1.4f
                    )
                }
            }
            // Accent bar on the lower document body.
            drawRoundRect(
                ScanIceV23.copy(alpha = 0.3f),
                topLeft = point(-24f, 34f),
                size = Size(48f * unit, 3f * unit),
                cornerRadius = CornerRadius(1.5f * unit)
            )
        }
        // Drawn after the canvas, so it sits on top, and the Box's Center alignment places it over
        // the document's middle.
        Text(
            "APK",
            color = ScanIceV23,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp
        )
    }
}
