/*
 * Pairs an overall risk score with the behavior signals that support it.
 */
package com.calteria.cyrven.security.behavior

data class BehaviorAnalysisResult(
    val riskScore: Int,
    val signals: List<BehaviorSignal>,
)
