/*
 * Holds a score together with its risk level, as built by SecurityScoreService.
 */
package com.calteria.cyrven.security.score

import com.calteria.cyrven.security.risk.RiskLevel

data class SecurityScoreResult(
    val score: Int,
    val riskLevel: RiskLevel
)
