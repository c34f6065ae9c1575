package com.calteria.cyrven.ui.animations

/** Video viewport size; valid when both sides are positive and below Int.MAX_VALUE. */
data class VideoBoundsV53(val width: Int, val height: Int) {
    /**
     * Zero, negative or Int.MAX_VALUE on either side makes bounds invalid.
     */
    val valid: Boolean get() = width in 1..<Int.MAX_VALUE && height in 1..<Int.MAX_VALUE
}
