/*
 * Holds one finding with its severity and confidence; evidence and recommendation may be null,
 * affectsScore defaults to true and category to UNKNOWN.
 */
package com.calteria.cyrven.domain.model

data class SecurityFinding(
    val id: String,
    val title: String,
    val description: String,
    val severity: SecuritySeverity,
    val confidence: SecurityConfidence,
    val evidence: String? = null,
    val recommendation: String? = null,
    val affectsScore: Boolean = true,
    val category: SecurityFindingCategory = SecurityFindingCategory.UNKNOWN
)
