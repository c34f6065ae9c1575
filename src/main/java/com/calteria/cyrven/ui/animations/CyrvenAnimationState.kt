/*
 * Lists the visual states that the animation player can display.
 */
package com.calteria.cyrven.ui.animations

enum class CyrvenAnimationState {
    IDLE,
    SCANNING,
    SAFE,
    SUSPICIOUS,
    THREAT,
    CONTAINING,
    NEUTRALIZED,
    ERROR
}
