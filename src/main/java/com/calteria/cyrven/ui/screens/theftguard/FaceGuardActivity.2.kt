/*
 * Draws the full-screen face check: a camera preview fills the back, and the overlays, animated
 * reticle, status card and footer are stacked over it in Box order. Everything shown comes from
 * FaceGuardUiState. An accent color picked from illumination mode, success, error and stage is
 * passed to the reticle, stage label, progress bar and chips. mode switches between the enrollment
 * and verification wording. The private helpers at the end turn the illumination mode and the
 * quality score into chip labels.
 */
package com.calteria.cyrven.ui.screens.theftguard

import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.calteria.cyrven.security.faceguard.FaceGuardIlluminationController

/**
 * The caller owns the camera: it gets the PreviewView through onPreviewCreated and binds it. This
 * screen only renders state and forwards the manual, voice and cancel actions.
 */
@Composable
fun FaceGuardProfessionalScreen(
    state: FaceGuardUiState,
    mode: Int,
    canCancel: Boolean,
    manualAvailable: Boolean,
    voiceAvailable: Boolean,
    onManual: () -> Unit,
    onVoice: () -> Unit,
    onPreviewCreated: (PreviewView) -> Unit,
    onCancelEnrollment: () -> Unit,
) {
    // Back is always intercepted; it only cancels when cancelling is allowed.
    BackHandler(enabled = true) { if (canCancel) onCancelEnrollment() }

    // When the screen itself is used as a light source, the background turns near-white. Every
    // text, surface and track color below checks this flag so it can switch to dark-on-light.
    val screenFill = state.illuminationMode == FaceGuardIlluminationController.Mode.SCREEN_FILL
    // The order of these branches matters. Screen fill wins over everything, so a success or error
    // during SCREEN_FILL still shows the dark blue accent. Error is only checked when success is
    // false, and the stage colors apply only when neither is set.
    val accent =
        when {
            screenFill -> Color(0xFF214D91)
            state.success -> Color(0xFF49E2A8)
            state.error -> Color(0xFFFF526B)
            state.stage == FaceGuardStage.LIGHTING -> Color(0xFFFFD166)
            state.stage == FaceGuardStage.LIVENESS -> Color(0xFF7BE0FF)
            else -> Color(0xFF6596FF)
        }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF02060C)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs only when the view is first created, so onPreviewCreated fires once
        // while this stays in composition, not on every recomposition. FILL_CENTER crops the
        // camera frame to cover the screen, and PERFORMANCE lets CameraX prefer a SurfaceView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.PERFORMANCE
                    onPreviewCreated(this)
                }
            },
        )

        // This is drawn after the preview, so it hides the camera image behind 97% white. That
        // lights the face from the display. It uses the same test as screenFill.
        if (state.illuminationMode == FaceGuardIlluminationController.Mode.SCREEN_FILL) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = .97f)),
            )
        }

        // The gradient is dark at the top and bottom and clear in the middle. This keeps the
        // header and card readable over the camera feed while leaving the face area visible. It is
        // skipped under screen fill, where the background is already light.
        if (!screenFill) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xC902060C),
                                Color.Transparent,
                                Color.Transparent,
                                Color(0xE802060C),
                            ),
                        ),
                    ),
            )
        }

        // active turns off once the result is success or error, which stops the scan line from
        // being drawn; the frame brackets stay.
        FaceGuardReticle(
            accent = accent,
            active = !state.success && !state.error,
            modifier = Modifier
                .align(Alignment.Center)
                .size(300.dp),
        )

        // The 1dp Spacer counts as a child, so SpaceBetween splits the free space into three equal
        // gaps. That puts the card below the vertical middle instead of centered between the
        // header and footer.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "ANTIVIX",
                    color = if (screenFill) Color(0xFF152C48) else Color(0xFFF1F6FC),
                    fontSize = 29.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .background(accent, CircleShape),
                    )
                    Text(
                        // mode 1 is enrollment
                        text = if (mode == 1) "YÜZ KAYDI" else "YÜZ DOĞRULAMA",
                        color = accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.25.sp,
                    )
                }
            }

            Spacer(Modifier.height(1.dp))

            // In screen-fill mode the card is almost opaque white so dark text reads on it.
            // Otherwise it is a translucent dark panel. The border always takes the accent at 32%
            // alpha.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = if (screenFill) Color(0xF7FFFFFF) else Color(0xE50A1420),
                border = BorderStroke(1.dp, accent.copy(alpha = .32f)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FaceGuardStageLabel(stage = state.stage, accent = accent)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = state.title,
                        color = if (screenFill) Color(0xFF18334F) else if (state.error) Color(0xFFFF6D7C) else Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = state.message,
                        color = if (screenFill) Color(0xFF405775) else Color(0xFFD0D9E3),
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                    )

                    // The row is only composed when at least one fallback exists, so no empty row
                    // adds height to the card.
                    if (manualAvailable || voiceAvailable) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (manualAvailable) {
                                TextButton(onClick = onManual) { Text("Şifreyle aç", color = accent) }
                            }
                            if (voiceAvailable) {
                                TextButton(onClick = onVoice) { Text("Sesle aç", color = accent) }
                            }
                        }
                    }

                    Spacer(Modifier.height(13.dp))
                    // Uses the float progress overload, so state.progress is read as a fraction
                    // where 0 is empty and 1 is full.
                    LinearProgressIndicator(
                        progress = state.progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp),
                        color = accent,
                        trackColor = if (screenFill) Color(0xFFE3E9F1) else Color(0xFF17283A),
                    )

                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Any mode other than NORMAL counts as active and is tinted yellow. NORMAL
                        // shows a muted grey chip.
                        SmallStatusChip(
                            text = illuminationLabel(state.illuminationMode),
                            active = state.illuminationMode != FaceGuardIlluminationController.Mode.NORMAL,
                            accent = if (state.illuminationMode == FaceGuardIlluminationController.Mode.NORMAL) Color(0xFF7E94AA) else Color(0xFFFFD166),
                        )
                        // The 0.47 threshold matches the lowest passing band in qualityLabel. A
                        // null quality is treated as 0, so it shows grey. For example, 0.5 gives a
                        // green active chip, while 0.3 or null gives a grey one.
                        SmallStatusChip(
                            text = qualityLabel(state.quality),
                            active = (state.quality ?: 0f) >= .47f,
                            accent = if ((state.quality ?: 0f) >= .47f) Color(0xFF49E2A8) else Color(0xFF7E94AA),
                        )
                    }
                }
            }

            Text(
                text = if (mode == 1)
                    "YÜZ FOTOĞRAFI SAKLANMAZ • ŞABLON CİHAZDA ŞİFRELİ TUTULUR"
                else
                    "KİMLİK + CANLILIK • TAMAMEN CİHAZ ÜZERİNDE",
                color = if (screenFill) Color(0xFF52657D) else Color(0xFF7F96AC),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * An infinite transition moves scan from 0.16 to 0.84 and back, taking 1350 ms each way. Because
 * the Canvas reads scan, it redraws on every animation frame. The frame geometry comes only from
 * the canvas size.
 */
@Composable
private fun FaceGuardReticle(
    accent: Color,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "face-guard-reticle")
    // scan is a fraction of the oval's height, so the scan line stays between 16% and 84% of it
    // and never reaches the top or bottom brackets.
    val scan by transition.animateFloat(
        initialValue = .16f,
        targetValue = .84f,
        animationSpec = infiniteRepeatable(
            animation = tween(1350, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "face-guard-scan",
    )

    val density = LocalDensity.current
    Canvas(modifier = modifier) {
        val stroke = with(density) { 2.dp.toPx() }
        val thin = with(density) { 1.dp.toPx() }
        // Worked example with a 300 by 300 px canvas: pad is 36, the oval is 228 wide and 255 tall
        // (300 - 45), top is 19.8 and bottom is 274.8.
        val pad = size.minDimension * 0.12f
        val oval = size.width - pad * 2f
        // Only 1.25 pads are taken from the height, not 2. The oval starts 0.55 pad from the top,
        // which leaves a 0.7 pad margin at the bottom.
        val height = size.height - pad * 1.25f

        drawOval(
            color = accent.copy(alpha = .22f),
            topLeft = Offset(pad, pad * .55f),
            size = Size(oval, height),
            style = Stroke(width = thin),
        )

        // Each bracket arm is 12% of the smaller side, which is 36 px for a 300 px canvas. The
        // brackets sit on the oval's bounding box, not on the oval itself.
        val corner = size.minDimension * .12f
        val left = pad
        val right = size.width - pad
        val top = pad * .55f
        val bottom = top + height

        // A local helper so every bracket segment gets the same accent, 2dp width and round cap.
        fun line(a: Offset, b: Offset) {
            drawLine(accent, a, b, strokeWidth = stroke, cap = StrokeCap.Round)
        }

        // The eight segments form four L-shaped brackets. In each pair, one segment runs along an
        // edge and the other meets it at the corner point.
        line(Offset(left, top + corner), Offset(left, top))
        line(Offset(left, top), Offset(left + corner, top))
        line(Offset(right - corner, top), Offset(right, top))
        line(Offset(right, top), Offset(right, top + corner))
        line(Offset(left, bottom - corner), Offset(left, bottom))
        line(Offset(left, bottom), Offset(left + corner, bottom))
        line(Offset(right - corner, bottom), Offset(right, bottom))
        line(Offset(right, bottom - corner), Offset(right, bottom))

        if (active) {
            // With the 300 px example and scan at 0.5, y is 19.8 + 127.5 = 147.3. The line is
            // inset by 0.55 of a bracket arm on each side, so it stays inside the brackets.
            val y = top + height * scan
            drawLine(
                color = accent.copy(alpha = .78f),
                start = Offset(left + corner * .55f, y),
                end = Offset(right - corner * .55f, y),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * The when has no else branch, so it must cover every FaceGuardStage. Adding a stage will not
 * compile until a label is added here.
 */
@Composable
private fun FaceGuardStageLabel(
    stage: FaceGuardStage,
    accent: Color,
) {
    Surface(
        shape = RoundedCornerShape(50.dp),
        color = accent.copy(alpha = .10f),
        border = BorderStroke(1.dp, accent.copy(alpha = .24f)),
    ) {
        Text(
            text =
                when (stage) {
                    FaceGuardStage.SEARCHING -> "YÜZ ALGILAMA"
                    FaceGuardStage.LIGHTING -> "AKILLI AYDINLATMA"
                    FaceGuardStage.POSITIONING -> "YÜZ HİZALAMA"
                    FaceGuardStage.QUALITY -> "KALİTE KONTROLÜ"
                    FaceGuardStage.ENROLLING -> "SAHİP ŞABLONU"
                    FaceGuardStage.IDENTITY -> "KİMLİK DOĞRULAMA"
                    FaceGuardStage.LIVENESS -> "CANLILIK KONTROLÜ"
                    FaceGuardStage.SUCCESS -> "DOĞRULANDI"
                    FaceGuardStage.ERROR -> "ERİŞİM REDDEDİLDİ"
                },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * active only changes the fill and border: a tinted accent when active, fixed dim colors when not.
 * The dot and text always use the given accent.
 */
@Composable
private fun SmallStatusChip(
    text: String,
    active: Boolean,
    accent: Color,
) {
    Row(
        modifier = Modifier
            .background(
                if (active) accent.copy(alpha = .10f) else Color(0x55101B27),
                RoundedCornerShape(50.dp),
            )
            .border(
                1.dp,
                if (active) accent.copy(alpha = .22f) else Color(0x332E465F),
                RoundedCornerShape(50.dp),
            )
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(5.dp).background(accent, CircleShape))
        Text(
            text = text,
            color = accent,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The when covers every illumination mode with no fallback, so any new mode must get a label here.
 */
private fun illuminationLabel(mode: FaceGuardIlluminationController.Mode): String =
    when (mode) {
        FaceGuardIlluminationController.Mode.NORMAL -> "IŞIK: NORMAL"
        FaceGuardIlluminationController.Mode.LOW_LIGHT_BOOST -> "IŞIK: BOOST"
        FaceGuardIlluminationController.Mode.FRONT_TORCH -> "IŞIK: ÖN FLASH"
        FaceGuardIlluminationController.Mode.SCREEN_FILL -> "IŞIK: EKRAN"
    }

/**
 * The checks run top-down and the bounds are inclusive. For example, 0.72 gives high, 0.6 gives
 * the middle band, 0.47 still passes, and 0.46 falls to the last label.
 */
private fun qualityLabel(quality: Float?): String =
    when {
        quality == null -> "KALİTE: BEKLENİYOR"
        quality >= .72f -> "KALİTE: YÜKSEK"
        quality >= .47f -> "KALİTE: UYGUN"
        else -> "KALİTE: İYİLEŞİYOR"
    }
