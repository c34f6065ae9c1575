/*
 * Holds a permission's names and description with a PermissionRiskLevel rating.
 */
package com.calteria.cyrven.security.permission

data class PermissionAssessment(
    val permission: String,
    val displayName: String,
    val description: String,
    val riskLevel: PermissionRiskLevel
)
