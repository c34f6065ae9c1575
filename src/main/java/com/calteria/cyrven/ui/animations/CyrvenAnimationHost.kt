/*
 * Shows the animation for a given CyrvenAnimationState above a delete confirmation row. The state
 * selects an asset, whose resource name is looked up first as a raw resource and then through
 * CyrvenAnimationResourceResolver. A raw match plays in CyrvenVideoPlayer and otherwise a drawable
 * match plays in CyrvenAnimationPlayer. Start and finish callbacks pass straight through to
 * whichever player is shown.
 */
package com.calteria.cyrven.ui.animations

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun CyrvenAnimationHost(
    state: CyrvenAnimationState,
    onDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onAnimationStarted: (() -> Unit)? = null,
    onAnimationFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    
    // The asset is recomputed only when the state changes, so recompositions with the same state
    // reuse the earlier lookup.
    val asset = remember(state) {
        CyrvenAnimationAssets.get(state)
    }
    
    // Keyed on the resource name rather than the state, so two states sharing one asset name skip
    // a repeat identifier lookup.
    val rawResourceId = remember(context, asset.resourceName) {
        resolveRawResource(context, asset.resourceName)
    }
    
    // Resolved even when a raw resource was found, so both lookups run for every new resource
    // name.
    val drawableResourceId = remember(context, asset.resourceName) {
        CyrvenAnimationResourceResolver.resolve(context, asset)
    }
    
    Surface(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives this box all the height the confirmation row does not take, keeping
            // the confirmation pinned to the bottom.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Raw video takes precedence over a drawable; when neither resolves, the box stays
                // empty and no start or finish callback fires, while the confirmation is still
                // drawn.
                when {
                    rawResourceId != null -> {
                        CyrvenVideoPlayer(
                            resourceId = rawResourceId,
                            loop = asset.loop,
                            onAnimationStarted = onAnimationStarted,
                            onAnimationFinished = onAnimationFinished,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    drawableResourceId != null -> {
                        CyrvenAnimationPlayer(
                            resourceId = drawableResourceId,
                            loop = asset.loop,
                            onAnimationStarted = onAnimationStarted,
                            onAnimationFinished = onAnimationFinished,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            
            CyrvenDeleteConfirmation(
                state = state,
                onDelete = onDelete,
                onCancel = onCancelDelete,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Looks up a raw resource by name; null when it does not exist.
private fun resolveRawResource(context: Context, resourceName: String): Int? {
    // getIdentifier returns 0 for an unknown name, and takeIf maps that to null so the host falls
    // through to the drawable branch.
    return context.resources.getIdentifier(resourceName, "raw", context.packageName)
        .takeIf { it != 0 }
}
