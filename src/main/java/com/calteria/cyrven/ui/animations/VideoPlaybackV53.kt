package com.calteria.cyrven.ui.animations

/** Playback controls for a video player. */
internal interface VideoPlaybackV53 {
    fun prepare(positionMillis: Long)
    fun setLooping(loop: Boolean)
    fun play()
    fun pause()
    val positionMillis: Long
    /**
     * The ExoPlayer implementation ignores calls after the first release.
     */
    fun release()
}
