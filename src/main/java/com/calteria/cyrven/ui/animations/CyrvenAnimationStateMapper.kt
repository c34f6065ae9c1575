/*
 * Maps risk levels to animation states: SAFE and LOW show SAFE, MEDIUM shows SUSPICIOUS, HIGH and
 * CRITICAL show THREAT, and UNKNOWN shows ERROR. The when is exhaustive, so any new risk level
 * must be mapped here.
 */
package com.calteria.cyrven.ui.animations

import com.calteria.cyrven.security.risk.RiskLevel

object CyrvenAnimationStateMapper {
    fun fromRiskLevel(riskLevel: RiskLevel): CyrvenAnimationState =
        when (riskLevel) {
            RiskLevel.SAFE,
            RiskLevel.LOW -> CyrvenAnimationState.SAFE
            RiskLevel.MEDIUM -> CyrvenAnimationState.SUSPICIOUS
            RiskLevel.HIGH,
            RiskLevel.CRITICAL -> CyrvenAnimationState.THREAT
            RiskLevel.UNKNOWN -> CyrvenAnimationState.ERROR
        }
}
