/*
 * Holds one analyzed permission with its label, risk, grant state and explanation.
 */
package com.calteria.cyrven.security.permission

data class AppPermissionFinding(
    val permission: String,
    val displayName: String,
    val risk: AppPermissionRisk,
    val granted: Boolean,
    val explanation: String
)
