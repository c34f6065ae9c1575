/*
 * Rates one permission; `PrivacyAnalyzer` sets sensitivity between 20 and 90.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyAssessment(
    val permission: String,
    val category: PrivacyCategory,
    val title: String,
    val description: String,
    val sensitivity: Int
)
