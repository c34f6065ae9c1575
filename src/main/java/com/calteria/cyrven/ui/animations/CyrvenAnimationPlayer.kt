/*
 * Shows an animated drawable resource in a Compose layout by hosting a platform ImageView. The
 * composable builds an update lambda that loads the drawable through loadAnimationDrawable, sets
 * it on the view and starts it. loadAnimationDrawable also sets the repeat count and wires the
 * callbacks. On API 28 and above, an AnimatedImageDrawable reports start and end through its own
 * callback. Any other drawable, or any device below API 28, reports both at once while loading,
 * and reports the finish only when not looping.
 */
package com.calteria.cyrven.ui.animations

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun CyrvenAnimationPlayer(
    @DrawableRes resourceId: Int,
    loop: Boolean,
    onAnimationStarted: (() -> Unit)? = null,
    onAnimationFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The remember is keyed on all four inputs, so the lambda is rebuilt only when the resource,
    // loop flag or either callback changes.
    val updateBlock = remember(resourceId, loop, onAnimationStarted, onAnimationFinished) {
        { imageView: ImageView ->
            val drawable = loadAnimationDrawable(
                imageView = imageView,
                resourceId = resourceId,
                loop = loop,
                onAnimationStarted = onAnimationStarted,
                onAnimationFinished = onAnimationFinished
            )
            imageView.setImageDrawable(drawable)

            // The start comes after setImageDrawable so the view already shows the drawable when
            // it plays. Other drawable types are displayed without an explicit start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (drawable as? AnimatedImageDrawable)?.start()
            }
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    adjustViewBounds = true
                    contentDescription = null
                }
            },
            update = updateBlock
        )
    }
}

private fun loadAnimationDrawable(
    imageView: ImageView,
    @DrawableRes resourceId: Int,
    loop: Boolean,
    onAnimationStarted: (() -> Unit)?,
    onAnimationFinished: (() -> Unit)?
): Drawable {
    // A missing resource throws IllegalArgumentException with the id in the message, instead of
    // showing an empty view.
    val drawable = requireNotNull(imageView.context.getDrawable(resourceId)) {
        "CYRVEN animation drawable could not be loaded: $resourceId"
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val animatedDrawable = drawable as? AnimatedImageDrawable
        if (animatedDrawable != null) {
            animatedDrawable.repeatCount = if (loop) {
                AnimatedImageDrawable.REPEAT_INFINITE
            } else {
                // A repeat count of 0 plays the animation once with no repeats, so onAnimationEnd
                // fires after a single pass.
                0
            }
            animatedDrawable.registerAnimationCallback(
                object : Animatable2.AnimationCallback() {
                    override fun onAnimationStart(drawable: Drawable) {
                        onAnimationStarted?.invoke()
                    }

                    override fun onAnimationEnd(drawable: Drawable) {
                        onAnimationFinished?.invoke()
                    }
                }
            )
        } else {
            // A non-animated drawable never plays, so the start is reported immediately. A
            // non-looping one also counts as finished at once.
            onAnimationStarted?.invoke()
            if (!loop) {
                onAnimationFinished?.invoke()
            }
        }
    } else {
        // Below API 28 there is no animation callback, so the same immediate reporting is used.
        onAnimationStarted?.invoke()
        if (!loop) {
            onAnimationFinished?.invoke()
        }
    }

    return drawable
}
