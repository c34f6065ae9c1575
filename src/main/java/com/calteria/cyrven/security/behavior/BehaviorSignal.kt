/*
 * Describes one detected behavior by category, text, severity, score impact and supporting
 * evidence.
 */
package com.calteria.cyrven.security.behavior

import com.calteria.cyrven.domain.model.SecuritySeverity

data class BehaviorSignal(
    val type: BehaviorSignalType,
    val title: String,
    val description: String,
    val severity: SecuritySeverity,
    val scoreImpact: Int,
    val evidence: String,
)
