/*
 * Holds one behavior claim with its reason and supporting evidence lines.
 */
package com.calteria.cyrven.security.apk

data class ApkBehaviorProofV27(
    val id: String,
    val title: String,
    val reason: String,
    val evidence: List<String>
)
