/*
 * Builds the app's root screen: a content area that stacks a looping idle video beneath the
 * navigation host, and a six-tab bottom bar drawn with hand-made Canvas icons. CyrvenApp owns the
 * NavHostController and reads the current route from the back stack. That route decides whether
 * the video is faded in and active, and whether the bar is shown. CyrvenBottomNavigation reads the
 * same back stack to mark the selected tab and turns taps into navigation; PremiumNavItem animates
 * one tab and AntivixNavIcon draws its glyph. The tab list at the end of the file is the single
 * source for the bar's items and for the routes that show the bar.
 */
package com.calteria.cyrven.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calteria.cyrven.R
import com.calteria.cyrven.ui.animations.CyrvenVideoPlayer
import com.calteria.cyrven.ui.navigation.CyrvenDestination
import com.calteria.cyrven.ui.navigation.CyrvenNavHost
import com.calteria.cyrven.ui.navigation.returnHomeV54
import com.calteria.cyrven.ui.screens.homescan.DeviceScanContinuationPromptV54
import kotlin.math.cos
import kotlin.math.sin

/**
 * Root composable and the only public entry point here; it creates the controller that both the
 * nav host and the bottom bar share.
 */
@Composable
fun CyrvenApp() {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // A null route (no destination resolved yet) counts as a bar route, so the bar is visible from
    // the first frame. Any route not in bottomRoutes hides the bar, and the weighted content box
    // then takes the full height.
    val showBottomNavigation = currentRoute == null || currentRoute in bottomRoutes

    Column(Modifier.fillMaxSize().background(AntivixAppBackground)) {
        // weight(1f) gives the content whatever height the bar leaves, and clipToBounds keeps the
        // video and screens from drawing over the bar.
        Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // The alpha tweens over 300 ms, so leaving Home fades the video out instead of cutting
            // it. A null route is treated as Home here too.
            val videoAlpha by animateFloatAsState(
                targetValue = if (currentRoute == null || currentRoute == CyrvenDestination.Home.route) 1f else 0f,
                animationSpec = tween(durationMillis = 300),
                label = "Home video visibility"
            )
            // Unlike the alpha, this flag switches at once on a route change, so the video's
            // active state can change while the fade is still running.
            val videoActive = currentRoute == null || currentRoute == CyrvenDestination.Home.route
            // Emitted before the nav host inside the same Box, so it draws underneath every screen
            // and only shows where a screen leaves its background see-through.
            CyrvenVideoPlayer(
                resourceId = R.raw.cyrven_idle,
                loop = true,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = videoAlpha },
                placeholderResourceId = R.drawable.cyrven_home_poster_v53,
                viewportActive = videoActive
            )
            CyrvenNavHost(navController = navController)
        }
        // The bar sits in the Column below the content box rather than over it, so screens never
        // lie behind it.
        if (showBottomNavigation) {
            CyrvenBottomNavigation(
                navController = navController,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, top = 7.dp, bottom = 9.dp)
            )
        }
    }
    // Composed on every route, outside the Column, so it does not depend on whether the bar is
    // showing.
    DeviceScanContinuationPromptV54()
}

@Composable
private fun CyrvenBottomNavigation(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Observes the back stack separately from CyrvenApp, so the selected highlight follows any
    // navigation, including navigation started from inside screens.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Two borders are layered: a 29 dp outer border, 1 dp of padding, then a 28 dp inner border.
    // The radius is one less so the two outlines stay concentric. The last 5 dp padding insets the
    // tab row from the frame.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(listOf(NavBackgroundTop, NavBackgroundBottom)),
                shape = RoundedCornerShape(29.dp)
            )
            .border(1.dp, NavBorder, RoundedCornerShape(29.dp))
            .padding(1.dp)
            .border(1.dp, NavInnerBorder, RoundedCornerShape(28.dp))
            .padding(horizontal = 5.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Each of the six tabs gets weight(1f), so they share the row width equally after the 3 dp
        // gaps inside a fixed 62 dp height.
        Row(
            modifier = Modifier.fillMaxWidth().height(62.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
        bottomDestinations.forEach { item ->
            val selected = currentRoute == item.destination.route
            PremiumNavItem(
                modifier = Modifier.weight(1f),
                item = item,
                selected = selected,
                onClick = {
                    if (!selected) {
                        // Home is compared by destination rather than route and goes through
                        // returnHomeV54 instead of the generic navigate call below.
                        if (item.destination == CyrvenDestination.Home) {
                            navController.returnHomeV54()
                        } else {
                            // popUpTo the start destination with saveState pops everything above
                            // it and saves the popped entries' state. launchSingleTop stops a
                            // second copy of the target from stacking, and restoreState brings
                            // back the saved state when a tab is revisited.
                            navController.navigate(item.destination.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                }
            )
        }
        }
    }
}

@Composable
private fun PremiumNavItem(
    modifier: Modifier,
    item: BottomDestinationUi,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Unselected tabs rest at 96% size and spring up to 100% when chosen. graphicsLayer scales
    // only the drawing, so the row layout does not shift.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.96f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 520f),
        label = "Antivix nav scale"
    )
    val iconColor by animateColorAsState(
        targetValue = if (selected) NavPrimary else NavMuted,
        label = "Antivix nav icon color"
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) NavText else NavMuted,
        label = "Antivix nav text color"
    )

    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The gradient pill is drawn only for the selected tab and fills the whole item, behind
        // the icon and label Column that follows it.
        if (selected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(listOf(NavSelectedStart, NavSelectedEnd)),
                        RoundedCornerShape(20.dp)
                    )
                    .border(1.dp, NavSelectedBorder, RoundedCornerShape(20.dp))
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 1.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.Center
            ) {
                if (selected) {
                    // Radial glow behind the icon. copy(alpha = 0.24f) replaces NavGlow's own
                    // alpha rather than scaling it.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                Brush.radialGradient(
                                    listOf(
                                        NavGlow.copy(alpha = 0.24f),
                                        Color.Transparent
                                    )
                                ),
                                CircleShape
                            )
                    )
                }
                AntivixNavIcon(
                    type = item.icon,
                    color = iconColor,
                    selected = selected,
                    modifier = Modifier.size(21.dp)
                )
            }

            Text(
                text = item.label,
                color = labelColor,
                fontSize = if (item.label.length > 8) 7.7.sp else 8.4.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                letterSpacing = if (selected) 0.05.sp else 0.sp,
                softWrap = false,
                maxLines = 1
            )

            // The indicator is always laid out, 2 dp tall with 3 dp top padding, and only its
            // width and colour change. This keeps every tab's content the same height, so labels
            // don't jump on selection.
            Box(
                modifier = Modifier
                    .padding(top = 3.dp)
                    .size(width = if (selected) 16.dp else 4.dp, height = 2.dp)
                    .background(
                        color = if (selected) NavCyan else Color.Transparent,
                        shape = RoundedCornerShape(50)
                    )
            )
        }
    }
}

/**
 * Draws each glyph from fractions of the canvas width and height, so it scales with the 21 dp box
 * it is given. Radii use the width alone, so a non-square canvas would stretch positions but not
 * circles.
 */
@Composable
private fun AntivixNavIcon(
    type: NavIconType,
    color: Color,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // The selected icon gets a slightly heavier stroke (2.15 dp against 1.8 dp) that matches
        // its brighter colour.
        val strokeWidth = if (selected) 2.15.dp.toPx() else 1.8.dp.toPx()
        val stroke = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        val w = size.width
        val h = size.height

        when (type) {
            NavIconType.HOME -> {
                // The roof is an open polyline from the left eave up to the apex at (0.50, 0.20)
                // and down to the right eave.
                val roof = Path().apply {
                    moveTo(w * 0.18f, h * 0.48f)
                    lineTo(w * 0.50f, h * 0.20f)
                    lineTo(w * 0.82f, h * 0.48f)
                }
                drawPath(roof, color = color, style = stroke)

                // The walls are left open at the top (from y 0.43) so they tuck under the roof
                // line instead of drawing a closed box.
                val houseOutline = Path().apply {
                    moveTo(w * 0.27f, h * 0.43f)
                    lineTo(w * 0.27f, h * 0.80f)
                    lineTo(w * 0.73f, h * 0.80f)
                    lineTo(w * 0.73f, h * 0.43f)
                }
                drawPath(houseOutline, color = color, style = stroke)
                // The door is a single vertical stroke rising from the floor at y 0.80 to y 0.61.
                drawLine(
                    color = color,
                    start = Offset(w * 0.45f, h * 0.80f),
                    end = Offset(w * 0.45f, h * 0.61f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }

            NavIconType.APPS -> {
                // This local size shadows DrawScope.size for the rest of the branch, so Size(size,
                // size) below means a square cell 0.25·w wide.
                val size = w * 0.25f
                val gap = w * 0.13f
                val x = w * 0.18f
                val y = h * 0.18f
                // Forms a 2×2 grid of cells. With cell 0.25·w and gap 0.13·w starting at 0.18·w,
                // the grid spans 0.18 to 0.81 of the width.
                val points = listOf(
                    Offset(x, y),
                    Offset(x + size + gap, y),
                    Offset(x, y + size + gap),
                    Offset(x + size + gap, y + size + gap)
                )
                points.forEach { point ->
                    drawRoundRect(
                        color = color,
                        topLeft = point,
                        size = Size(size, size),
                        cornerRadius = CornerRadius(w * 0.06f),
                        style = stroke
                    )
                }
            }

            NavIconType.SCAN -> {
                // The outer ring has radius 0.30·w, so its edge lies at 0.20 and 0.80 of the
                // canvas.
                drawCircle(color, radius = w * 0.30f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                drawCircle(color, radius = w * 0.09f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                // Each tick starts 0.08 in from an edge and runs inward by 0.12, ending at 0.20 or
                // 0.80, exactly on the outer ring.
                val tick = w * 0.12f
                drawLine(color, Offset(w * 0.5f, h * 0.08f), Offset(w * 0.5f, h * 0.08f + tick), strokeWidth, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.5f, h * 0.92f), Offset(w * 0.5f, h * 0.92f - tick), strokeWidth, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.08f + tick, h * 0.5f), strokeWidth, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.92f, h * 0.5f), Offset(w * 0.92f - tick, h * 0.5f), strokeWidth, cap = StrokeCap.Round)
            }

            NavIconType.NETWORK -> {
                val left = Offset(w * 0.24f, h * 0.66f)
                val top = Offset(w * 0.50f, h * 0.27f)
                val right = Offset(w * 0.76f, h * 0.66f)
                drawLine(color, left, top, strokeWidth, cap = StrokeCap.Round)
                drawLine(color, top, right, strokeWidth, cap = StrokeCap.Round)
                drawLine(color, left, right, strokeWidth, cap = StrokeCap.Round)
                // These calls pass no style, so the three vertex dots are filled rather than
                // stroked.
                drawCircle(color, radius = w * 0.08f, center = left)
                drawCircle(color, radius = w * 0.08f, center = top)
                drawCircle(color, radius = w * 0.08f, center = right)
            }

            NavIconType.TIMELINE -> {
                drawCircle(color, radius = w * 0.32f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                // The first hand points straight up, 0.19·h long. The second runs down and to the
                // right to (0.65, 0.58).
                drawLine(color, Offset(w * 0.5f, h * 0.5f), Offset(w * 0.5f, h * 0.31f), strokeWidth, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.5f, h * 0.5f), Offset(w * 0.65f, h * 0.58f), strokeWidth, cap = StrokeCap.Round)
                drawCircle(color, radius = w * 0.03f, center = Offset(w * 0.5f, h * 0.5f))
            }

            NavIconType.SETTINGS -> {
                drawCircle(color, radius = w * 0.14f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                drawCircle(color, radius = w * 0.29f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                // Eight teeth at 45° steps. The −90° offset puts index 0 at the top, because
                // screen y grows downward and sin(−90°) = −1; index 2 gives 0° and points right.
                repeat(8) { index ->
                    val angle = Math.toRadians(index * 45.0 - 90.0)
                    // Teeth run from 0.31·w to 0.40·w, so they start just outside the 0.29·w ring
                    // instead of touching it.
                    val inner = w * 0.31f
                    val outer = w * 0.40f
                    // cos and sin return Double, so each coordinate is worked out as Double and
                    // then narrowed to Float for Offset.
                    val start = Offset((w * 0.50f + cos(angle) * inner).toFloat(), (h * 0.50f + sin(angle) * inner).toFloat())
                    val end = Offset((w * 0.50f + cos(angle) * outer).toFloat(), (h * 0.50f + sin(angle) * outer).toFloat())
                    drawLine(color, start, end, strokeWidth, cap = StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * Colours are packed as 0xAARRGGBB. Several bar colours have an alpha byte below FF, so whatever
 * lies underneath tints them.
 */
private val AntivixAppBackground = Color(0xFF050A12)
private val NavBackgroundTop = Color(0xF70B1724)
private val NavBackgroundBottom = Color(0xFA07101A)
private val NavBorder = Color(0x5A5F8FCC)
private val NavInnerBorder = Color(0x245F93FF)
private val NavSelectedStart = Color(0x385F93FF)
private val NavSelectedEnd = Color(0x1C5CC8FF)
private val NavSelectedBorder = Color(0x755F9CFF)
private val NavPrimary = Color(0xFF77A6FF)
private val NavCyan = Color(0xFF72D3FF)
private val NavText = Color(0xFFF1F6FC)
private val NavMuted = Color(0xFF7F93A8)
private val NavGlow = Color(0x805F93FF)

/**
 * The list order is the left-to-right tab order in the bar, and each label is the text shown under
 * its icon.
 */
private val bottomDestinations = listOf(
    BottomDestinationUi(CyrvenDestination.Home, NavIconType.HOME, "Ana"),
    BottomDestinationUi(CyrvenDestination.Apps, NavIconType.APPS, "Uygulamalar"),
    BottomDestinationUi(CyrvenDestination.Scan, NavIconType.SCAN, "Tara"),
    BottomDestinationUi(CyrvenDestination.Network, NavIconType.NETWORK, "Ağ"),
    BottomDestinationUi(CyrvenDestination.Timeline, NavIconType.TIMELINE, "Geçmiş"),
    BottomDestinationUi(CyrvenDestination.Settings, NavIconType.SETTINGS, "Ayarlar")
)

/**
 * Declared after bottomDestinations on purpose: top-level properties in a file initialise in
 * order, so the list must already exist when this set is built. Adding a tab above updates both
 * the bar and the routes that show it.
 */
private val bottomRoutes = bottomDestinations.map { it.destination.route }.toSet()
