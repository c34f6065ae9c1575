/*
 * Events for animations: a state change carrying the new state, a delete request or cancel, and
 * animation start or finish.
 */
package com.calteria.cyrven.ui.animations

sealed class CyrvenAnimationEvent{
    data class StateChanged(val state: CyrvenAnimationState): CyrvenAnimationEvent()
    data object DeleteRequested : CyrvenAnimationEvent()
    data object DeleteCancelled : CyrvenAnimationEvent()
    data object AnimationStarted : CyrvenAnimationEvent()
    data object AnimationFinished : CyrvenAnimationEvent()
}
