/*
 * Immutable record of one checked item: identity, text, status, and optional score and evidence.
 */
package com.calteria.cyrven.security.checkup

data class SecurityCheckupItem(
    val id: String,
    val title: String,
    val description: String,
    val status: CheckupStatus,
    val score: Int? = null,
    val evidence: String? = null
)
