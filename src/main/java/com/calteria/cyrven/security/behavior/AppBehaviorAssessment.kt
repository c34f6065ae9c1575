/*
 * Pairs the capped risk score with the signals that produced it.
 */
package com.calteria.cyrven.security.behavior

data class AppBehaviorAssessment(
    val riskScore: Int,
    val signals: List<AppBehaviorSignal>,
)
