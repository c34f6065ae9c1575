/*
 * Runs one video playback through resume, pause, stop, close and looping changes, building
 * playbacks from the factory and sending a fresh state snapshot to onState after each change. Each
 * playback is built under a new generation token, and releasing a playback also bumps the
 * generation, so later events from the old one are dropped. The position is saved on pause and
 * release and passed to prepare when a playback is rebuilt. A failure schedules at most one retry
 * per resume. onStarted fires once, after the first frame arrives while active. onFinished fires
 * when a non-looping playback ends while active.
 */
package com.calteria.cyrven.ui.animations

internal class VideoSessionV53(
    private val factory: (VideoEventsV53) -> VideoPlaybackV53,
    initialPosition: Long, initialLoop: Boolean,
    private val scheduleRetry: (() -> Unit) -> VideoRetryV53,
    private val onState: (VideoSessionStateV53) -> Unit,
    private val onPosition: (Long) -> Unit,
    private val onStarted: () -> Unit,
    private val onFinished: () -> Unit
) {
    /**
     * A negative start such as -500 is clamped to 0.
     */
    private var position = initialPosition.coerceAtLeast(0L)
    private var loop = initialLoop
    private var active = false
    private var closed = false
    private var generation = 0
    private var playback: VideoPlaybackV53? = null
    private var retry: VideoRetryV53? = null
    /**
     * Reset to 0 by each resume; fail schedules a retry only while this is below 1.
     */
    private var retries = 0
    private var hasFrame = false
    private var failed = false
    private var atEnd = false
    private var started = false
    private var finished = false

    fun resume() {
        if (closed || active) return
        active = true; retries = 0
        // A missing or failed playback is rebuilt rather than resumed; if play throws, the error
        // goes through fail for the current generation.
        if (playback == null || failed) { releasePlayback(); createPlayback() }
        else runCatching { playback?.play() }.onFailure { fail(generation) }
        publish(); dispatchCallbacks()
    }

    fun pause() {
        if (closed) return
        active = false; cancelRetry()
        runCatching { playback?.pause() }
        // Saving the position here lets a later rebuild continue from the paused point.
        playback?.let(::rememberPosition)
        publish()
    }

    fun stop() {
        // Unlike close, this leaves the session open, so resume can build a new playback from the
        // saved position.
        if (closed) return; active = false; cancelRetry(); releasePlayback(); publish()
    }

    fun close() {
        if (closed) return; closed = true; active = false; cancelRetry(); releasePlayback(); publish()
    }

    fun setLooping(value: Boolean) {
        if (closed || loop == value) return
        loop = value
        // Turning looping on after an end clears the end state and rewinds to 0; a playback is
        // rebuilt only if active.
        if (loop && atEnd) { atEnd = false; finished = false; releasePlayback(); position = 0L; if (active) createPlayback() }
        else runCatching { playback?.setLooping(loop) }.onFailure { fail(generation) }
        publish()
    }

    private fun createPlayback() {
        if (closed || !active) return
        val token = ++generation
        hasFrame = false; failed = false
        try {
            val next = factory(object : VideoEventsV53 {
                override fun firstFrame() { if (current(token) && !failed) { hasFrame = true; failed = false; publish(); dispatchCallbacks() } }
                override fun ended() { if (current(token) && !loop) { atEnd = true; publish(); dispatchCallbacks() } }
                override fun failed() { fail(token) }
            })
            // The session may have been closed or moved to a new generation during the factory
            // call, so the new playback is released unused.
            if (closed || token != generation) { next.release(); return }
            // The playback is assigned before prepare, so current(token) already holds for events
            // fired during prepare.
            playback = next; next.setLooping(loop); publish(); next.prepare(position)
            // Plays only if still current, active and not failed, and not stopped at an end
            // without looping.
            if (current(token) && active && !failed && (!atEnd || loop)) next.play()
        } catch (e: Exception) { fail(token) }
    }

    // Events from a playback created under an older generation are ignored.
    private fun current(token: Int) = !closed && token == generation && playback != null
    private fun fail(token: Int) {
        if (closed || token != generation) return
        failed = true; hasFrame = false
        runCatching { playback?.pause() }; publish()
        // While a retry is pending, another failure does not schedule a second one.
        if (active && retry == null && retries < 1) {
            retries++; retry = scheduleRetry {
                retry = null
                // The retry does nothing if the session stopped or moved on to a new generation in
                // the meantime.
                if (!closed && active && token == generation) { releasePlayback(); createPlayback() }
            }
        }
    }

    private fun releasePlayback() {
        val old = playback ?: return
        generation++; playback = null; hasFrame = false
        rememberPosition(old)
        runCatching { old.release() }
    }

    private fun rememberPosition(player: VideoPlaybackV53) {
        // If reading the position throws, the last saved value is kept.
        position = runCatching { player.positionMillis.coerceAtLeast(0L) }.getOrDefault(position)
        onPosition(position)
    }

    private fun cancelRetry() { retry?.cancel(); retry = null }

    private fun dispatchCallbacks() {
        if (closed || !active) return
        if (hasFrame && !started) { started = true; onStarted() }
        // setLooping clears finished, so this callback can fire again after a later end.
        if (!closed && active && atEnd && !loop && !finished) { finished = true; onFinished() }
    }

    private fun publish() = onState(VideoSessionStateV53(playback, active, hasFrame, failed))
}
