/*
 * Result of analyze, where securityScore equals 100 minus riskScore and both lie in 0..100.
 */
package com.calteria.cyrven.security.network

import com.calteria.cyrven.domain.model.SecuritySeverity

data class NetworkRiskResult(
    val riskScore: Int,
    val securityScore: Int,
    val severity: SecuritySeverity,
    val reasons: List<String>
)
