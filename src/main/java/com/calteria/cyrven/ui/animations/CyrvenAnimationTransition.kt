/*
 * Decides state changes, where null means stay put. Destroying a file from SUSPICIOUS or THREAT
 * moves to CONTAINING. Once an animation ends, CONTAINING goes to NEUTRALIZED, and NEUTRALIZED,
 * SAFE and ERROR go to IDLE.
 */
package com.calteria.cyrven.ui.animations

object CyrvenAnimationTransition {
    fun stateAfterAction(
        currentState: CyrvenAnimationState,
        action: CyrvenAnimationAction
    ): CyrvenAnimationState? {
        return when (action) {
            CyrvenAnimationAction.DESTROY_FILE -> when (currentState) {
                CyrvenAnimationState.SUSPICIOUS,
                CyrvenAnimationState.THREAT -> CyrvenAnimationState.CONTAINING
                else -> null
            }
            CyrvenAnimationAction.CANCEL_ACTION -> when (currentState) {
                // A cancel returns the current state rather than null, so an accepted cancel
                // differs from one ignored elsewhere.
                CyrvenAnimationState.SUSPICIOUS -> CyrvenAnimationState.SUSPICIOUS
                CyrvenAnimationState.THREAT -> CyrvenAnimationState.THREAT
                else -> null
            }
            else -> null
        }
    }

    /**
     * Returns null for looping states like SCANNING, which wait for an outside change.
     */
    fun nextStateAfterAnimation(state: CyrvenAnimationState): CyrvenAnimationState? =
        when (state) {
            CyrvenAnimationState.CONTAINING -> CyrvenAnimationState.NEUTRALIZED
            CyrvenAnimationState.NEUTRALIZED -> CyrvenAnimationState.IDLE
            CyrvenAnimationState.SAFE -> CyrvenAnimationState.IDLE
            CyrvenAnimationState.ERROR -> CyrvenAnimationState.IDLE
            else -> null
        }
}
