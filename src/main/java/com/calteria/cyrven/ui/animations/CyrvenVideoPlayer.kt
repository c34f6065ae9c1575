/*
 * Plays a raw video resource in Compose and shows a poster until a frame can be seen or when
 * playback fails. A VideoSessionV53 is built for each context, resource and lifecycle owner. It
 * pushes its state and playback position back into Compose state and receives resume, pause, stop
 * and close from the lifecycle. The position is kept in saved state, so a recreated session starts
 * where the last one stopped. Bounds measured while the session and viewport are active are kept
 * and passed to videoViewportBoundsV53 with the current measurement to choose the video size.
 */
package com.calteria.cyrven.ui.animations

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.compose.ContentFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CyrvenVideoPlayer(
    @RawRes resourceId: Int,
    loop: Boolean,
    onAnimationStarted: (() -> Unit)? = null,
    onAnimationFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    @DrawableRes placeholderResourceId: Int? = null,
    viewportActive: Boolean = true,
) {
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val placeholder = placeholderResourceId?.let { painterResource(id = it) }
    // The controller captures these callbacks only once, so reading them through updated state
    // makes it call whatever lambdas the latest composition passed.
    val currentOnAnimationStarted by rememberUpdatedState(onAnimationStarted)
    val currentOnAnimationFinished by rememberUpdatedState(onAnimationFinished)
    // Keyed by resourceId, so switching to another resource starts from 0. It is only read as
    // initialPosition when a new controller is built.
    var savedPosition by rememberSaveable(resourceId) { mutableLongStateOf(0L) }
    // Uses the same keys as the controller, so a new controller always starts from a fresh state.
    var sessionState by remember(context, resourceId, lifecycleOwner) { mutableStateOf(VideoSessionStateV53()) }
    // The controller is rebuilt only when context, resource or lifecycle owner changes. loop is
    // deliberately not a key and is pushed through setLooping instead.
    val controller = remember(context, resourceId, lifecycleOwner) {
        VideoSessionV53(
            factory = { events -> ExoVideoPlaybackV53(context, resourceId, events) },
            initialPosition = savedPosition,
            initialLoop = loop,
            scheduleRetry = { action ->
                val job = coroutineScope.launch {
                    delay(300L)
                    action()
                }
                object : VideoRetryV53 { override fun cancel() = job.cancel() }
            },
            onState = { sessionState = it },
            onPosition = { savedPosition = it },
            onStarted = { currentOnAnimationStarted?.invoke() },
            onFinished = { currentOnAnimationFinished?.invoke() },
        )
    }
    // Re-applies the current loop flag after every successful recomposition, so loop changes reach
    // the existing controller without rebuilding it.
    val syncLooping = remember(controller, loop) { { controller.setLooping(loop) } }
    SideEffect(syncLooping)

    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> controller.resume()
                Lifecycle.Event.ON_PAUSE -> controller.pause()
                Lifecycle.Event.ON_STOP -> controller.stop()
                Lifecycle.Event.ON_DESTROY -> controller.close()
                else -> Unit
            }
        }
        val lifecycle = lifecycleOwner.lifecycle
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.resume()
        // Runs when the owner or controller changes or the composable leaves, so each old
        // controller is closed and its observer removed.
        onDispose {
            lifecycle.removeObserver(observer)
            controller.close()
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .background(Color(0xFF060B14)),
    ) {
        val density = LocalDensity.current
        // Constraints are in pixels. rawBounds is null whenever VideoBoundsV53 reports them as not
        // valid.
        val measuredBounds = VideoBoundsV53(constraints.maxWidth, constraints.maxHeight)
        val rawBounds = measuredBounds.takeIf { it.valid }
        // Reset when the resource changes, so bounds from a previous video are never reused.
        var settledBounds by remember(resourceId) { mutableStateOf<VideoBoundsV53?>(null) }
        val bounds = videoViewportBoundsV53(rawBounds, settledBounds, sessionState.active && viewportActive)
        val syncSettledBounds = remember(sessionState, viewportActive, rawBounds, settledBounds) {
            {
                // Writes only when the value differs, so a matching size causes no further state
                // change or recomposition.
                if (sessionState.active && viewportActive && rawBounds != null && settledBounds != rawBounds) {
                    settledBounds = rawBounds
                }
            }
        }
        SideEffect(syncSettledBounds)
        // Pixels are converted to dp. For example, 1080 by 1920 at density 2.625 gives about 411.4
        // by 731.4 dp. requiredSize ignores the parent's constraints, and the outer clipToBounds
        // trims any overflow around the top-center anchor.
        val videoSize = bounds?.let { Modifier.requiredSize(with(density) { it.width.toDp() }, with(density) { it.height.toDp() }) }
            ?: Modifier.fillMaxSize()
        Box(
            modifier = videoSize
                .align(Alignment.TopCenter)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Null unless the playback is an ExoVideoPlaybackV53, which leaves ContentFrame with
            // no player to render.
            val player = (sessionState.playback as? ExoVideoPlaybackV53)?.player
            ContentFrame(
                player = player,
                modifier = Modifier.fillMaxSize(),
                surfaceType = 2,
                contentScale = ContentScale.Crop,
                keepContentOnReset = true,
            ) {
                // Shutter content shown by ContentFrame in place of video.
                VideoPosterV53(placeholder)
            }
            // Drawn above the video surface until a first frame exists, and again after failure or
            // when there is no playback.
            if (!sessionState.hasFrame || sessionState.failed || sessionState.playback == null) VideoPosterV53(placeholder)
        }
    }
}

/**
 * Fills its area with the placeholder, cropped to cover it. Without a placeholder, it shows the
 * same dark color as the player background.
 */
@Composable
private fun VideoPosterV53(placeholder: Painter?) {
    if (placeholder != null) {
        Image(
            painter = placeholder,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF060B14)))
    }
}
