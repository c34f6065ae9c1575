/*
 * Holds one fixed asset for each animation state, and get maps a state to its asset.
 */
package com.calteria.cyrven.ui.animations

object CyrvenAnimationAssets {
    /**
     * Idle and scanning loop without a result action, while safe plays once.
     */
    val idle = CyrvenAnimationAsset(CyrvenAnimationState.IDLE, "cyrven_scan_idle", true, false)
    val scanning = CyrvenAnimationAsset(CyrvenAnimationState.SCANNING, "cyrven_scanning", true, false)
    val safe = CyrvenAnimationAsset(CyrvenAnimationState.SAFE, "cyrven_safe", false, false)
    /**
     * Suspicious and threat are the only assets here that set showResultAction, and both loop.
     */
    val suspicious = CyrvenAnimationAsset(CyrvenAnimationState.SUSPICIOUS, "cyrven_suspicious", true, true)
    val threat = CyrvenAnimationAsset(CyrvenAnimationState.THREAT, "cyrven_threat", true, true)
    /**
     * Containing, neutralized and error play once with no result action.
     */
    val containing = CyrvenAnimationAsset(CyrvenAnimationState.CONTAINING, "cyrven_containing", false, false)
    val neutralized = CyrvenAnimationAsset(CyrvenAnimationState.NEUTRALIZED, "cyrven_neutralized", false, false)
    val error = CyrvenAnimationAsset(CyrvenAnimationState.ERROR, "cyrven_error", false, false)
    /**
     * The when has no else branch, so adding a state without a branch here stops compilation.
     */
    fun get(state: CyrvenAnimationState): CyrvenAnimationAsset=when(state){
        CyrvenAnimationState.IDLE-> idle
        CyrvenAnimationState.SCANNING-> scanning
        CyrvenAnimationState.SAFE-> safe
        CyrvenAnimationState.SUSPICIOUS-> suspicious
        CyrvenAnimationState.THREAT-> threat
        CyrvenAnimationState.CONTAINING-> containing
        CyrvenAnimationState.NEUTRALIZED-> neutralized
        CyrvenAnimationState.ERROR-> error
    }
}
