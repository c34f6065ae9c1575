package com.calteria.cyrven.ui.animations

/**
 * When inactive, a valid settled viewport wins; otherwise the current viewport is kept
 * if valid, falling back to a valid settled one, or null.
 */
internal fun videoViewportBoundsV53(current: VideoBoundsV53?, settled: VideoBoundsV53?, active: Boolean): VideoBoundsV53? =
    if (!active && settled?.valid == true) settled
    else current?.takeIf { it.valid } ?: settled?.takeIf { it.valid }
