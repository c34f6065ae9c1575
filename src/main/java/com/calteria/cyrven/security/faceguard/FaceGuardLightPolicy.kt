/*
 * Decides per frame how to light a dark face: optional boost first, then the torch, then a fill
 * that stays on until reset. Darkness must last 220 ms when very dark, else 500 ms, before
 * escalating. A torch that shines for 650 ms without brightening escalates to fill.
 */
package com.calteria.cyrven.security.faceguard

internal class FaceGuardLightPolicy {
    enum class Action { NONE, BOOST, TORCH, FILL }

    private var darkSince: Long? = null
    private var torchSince: Long? = null
    private var fill = false
    private var waitingForFaceLight = false

    fun step(
        now: Long,
        frameDark: Boolean,
        veryDark: Boolean,
        faceDark: Boolean?,
        boostSupported: Boolean,
        boostActive: Boolean,
        torchAvailable: Boolean,
        torchActive: Boolean,
    ): Action {
        if (fill) return Action.FILL
        // The face reading wins; the frame reading is used only when no face value exists.
        val observedDark = faceDark ?: frameDark
        if (frameDark || faceDark == true) waitingForFaceLight = true
        if (faceDark == false) waitingForFaceLight = false

        // A face seen dark and now unmeasured in a bright frame stays on the dark path instead of
        // resetting.
        val recoveringKnownDarkFace = faceDark == null && waitingForFaceLight && !frameDark
        if (!observedDark && !recoveringKnownDarkFace) {
            darkSince = null
            // An active boost is kept rather than switched off.
            return if (boostActive) Action.BOOST else Action.NONE
        }
        val start = darkSince ?: now.also { darkSince = it }
        if (torchActive) {
            val shineStart = torchSince ?: now.also { torchSince = it }
            if (now - shineStart >= 650L) {
                fill = true
                return Action.FILL
            }
            return Action.TORCH
        }
        // E.g. very dark from 1000 ms gives BOOST until 1220 ms, then TORCH.
        val waitMs = if (veryDark) 220L else 500L
        if (now - start < waitMs) {
            return if (boostSupported) Action.BOOST else Action.NONE
        }
        if (torchAvailable) {
            torchSince = now
            return Action.TORCH
        }
        fill = true
        return Action.FILL
    }

    fun reset() {
        darkSince = null
        torchSince = null
        fill = false
        waitingForFaceLight = false
    }
}
