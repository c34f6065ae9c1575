/*
 * Holds the current animation state and publishes every change and playback or delete signal as
 * events. Callers drive it through the setters, the playback notifications and the delete actions.
 * CyrvenAnimationTransition decides whether a finished animation or a delete or cancel action
 * moves to a new state, and a null answer leaves the state unchanged.
 */
package com.calteria.cyrven.ui.animations

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class CyrvenAnimationManager {
    
    private val _state = MutableStateFlow(CyrvenAnimationState.IDLE)
    val state: StateFlow<CyrvenAnimationState> = _state.asStateFlow()
    
    /**
     * No replay, so events sent while nobody collects are lost. With a collector, tryEmit drops an
     * event once 16 are buffered and unread.
     */
    private val _events = MutableSharedFlow<CyrvenAnimationEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<CyrvenAnimationEvent> = _events.asSharedFlow()
    
    /**
     * The state is written before the event, so a collector reacting to StateChanged reads the new
     * value. StateFlow ignores an equal value, but StateChanged is still emitted.
     */
    fun setState(state: CyrvenAnimationState) {
        _state.value = state
        _events.tryEmit(CyrvenAnimationEvent.StateChanged(state))
    }
    
    fun setScanning() = setState(CyrvenAnimationState.SCANNING)
    fun setSafe() = setState(CyrvenAnimationState.SAFE)
    fun setSuspicious() = setState(CyrvenAnimationState.SUSPICIOUS)
    fun setThreat() = setState(CyrvenAnimationState.THREAT)
    fun setContaining() = setState(CyrvenAnimationState.CONTAINING)
    fun setNeutralized() = setState(CyrvenAnimationState.NEUTRALIZED)
    fun setError() = setState(CyrvenAnimationState.ERROR)
    
    fun notifyAnimationStarted() {
        _events.tryEmit(CyrvenAnimationEvent.AnimationStarted)
    }
    
    /**
     * AnimationFinished is emitted before any follow-up StateChanged, so collectors see the finish
     * first and then the next state.
     */
    fun notifyAnimationFinished() {
        _events.tryEmit(CyrvenAnimationEvent.AnimationFinished)
        val current = _state.value
        CyrvenAnimationTransition.nextStateAfterAnimation(current)?.let { nextState ->
            setState(nextState)
        }
    }
    
    fun requestDelete() {
        // DeleteRequested is emitted even when the transition table gives no state for
        // DESTROY_FILE from the current state.
        _events.tryEmit(CyrvenAnimationEvent.DeleteRequested)
        CyrvenAnimationTransition.stateAfterAction(
            _state.value,
            CyrvenAnimationAction.DESTROY_FILE
        )?.let { setState(it) }
    }
    
    fun cancelDelete() {
        _events.tryEmit(CyrvenAnimationEvent.DeleteCancelled)
        CyrvenAnimationTransition.stateAfterAction(
            _state.value,
            CyrvenAnimationAction.CANCEL_ACTION
        )?.let { setState(it) }
    }
    
    /**
     * IDLE matches the initial value, so resetting from IDLE changes no state but still emits
     * StateChanged(IDLE).
     */
    fun reset() {
        setState(CyrvenAnimationState.IDLE)
    }
}
