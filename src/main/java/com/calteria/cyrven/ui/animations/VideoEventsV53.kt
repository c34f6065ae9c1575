package com.calteria.cyrven.ui.animations

/** Player lifecycle events. */
interface VideoEventsV53 {
    fun firstFrame()
    /**
     * With ExoPlayer looping via REPEAT_MODE_ONE, STATE_ENDED is never reached, so this is not
     * raised.
     */
    fun ended()
    fun failed()
}
