/*
 * Pairs an animation state with its resource name and playback flags.
 */
package com.calteria.cyrven.ui.animations

data class CyrvenAnimationAsset(
    val state: CyrvenAnimationState,
    val resourceName: String,
    val loop: Boolean,
    val showResultAction: Boolean
)
