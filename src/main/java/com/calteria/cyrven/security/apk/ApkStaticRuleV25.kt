/*
 * Immutable static-rule hit with numeric score and optional evidence list.
 */
package com.calteria.cyrven.security.apk

data class ApkStaticRuleV25(
    val id: String,
    val title: String,
    val explanation: String,
    val score: Int,
    val evidence: List<String> = emptyList()
)
