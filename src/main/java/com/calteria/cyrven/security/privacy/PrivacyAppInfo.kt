/*
 * Holds one app's package, name, raw permission strings and their assessments.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyAppInfo(
    val packageName: String,
    val appName: String,
    val permissions: List<String>,
    val assessments: List<PrivacyAssessment>
)
