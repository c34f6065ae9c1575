/*
 * Wraps an ExoPlayer that plays a raw video resource from the app's own package and forwards
 * player callbacks to VideoEventsV53. Construction only attaches the listener and sets the media
 * item. Callers then call prepare with a start position, use play, pause or looping, and finally
 * call release, where any call after the first does nothing.
 */
package com.calteria.cyrven.ui.animations

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

internal class ExoVideoPlaybackV53(
    context: Context,
    resourceId: Int,
    events: VideoEventsV53
) : VideoPlaybackV53 {
    /**
     * Decoder fallback lets the player try another decoder when the first one fails to initialise.
     */
    val player: ExoPlayer = ExoPlayer.Builder(
        context,
        DefaultRenderersFactory(context).setEnableDecoderFallback(true)
    ).build()
    private var released = false
    private val listener = object : Player.Listener {
        override fun onRenderedFirstFrame() = events.firstFrame()
        // Only STATE_ENDED is forwarded. With REPEAT_MODE_ONE, playback loops and this state is
        // not reached.
        override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_ENDED) events.ended() }
        override fun onPlayerError(error: PlaybackException) = events.failed()
    }

    init {
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/$resourceId")))
    }

    override val positionMillis: Long get() = player.currentPosition

    override fun prepare(positionMillis: Long) {
        // Seeking before prepare makes loading begin at the requested position.
        player.seekTo(positionMillis)
        player.prepare()
    }

    override fun setLooping(loop: Boolean) {
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun release() {
        if (released) return
        released = true
        player.removeListener(listener)
        // The finally block still releases the player if clearing the surface throws.
        try { player.clearVideoSurface() } finally { player.release() }
    }
}
