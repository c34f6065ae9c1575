/*
 * Snapshot of a video session, sent to its state listener.
 */
package com.calteria.cyrven.ui.animations

internal data class VideoSessionStateV53(
    val playback: VideoPlaybackV53? = null,
    val active: Boolean = false,
    val hasFrame: Boolean = false,
    val failed: Boolean = false
)
