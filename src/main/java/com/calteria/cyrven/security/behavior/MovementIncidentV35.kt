/*
 * Holds one incident for an app: its kind and tone, first and last times, title, explanation and
 * evidence lines, and optional count, review state, actual, usual and previous values, and granted
 * permissions. As a data class, its equality and copy cover every field, including reviewed and
 * notificationAt.
 */
package com.calteria.cyrven.security.behavior

data class MovementIncidentV35(
    val id: String,
    val app: MovementAppV35?,
    val appName: String,
    val kind: MovementKindV35,
    val tone: MovementToneV35,
    val first: Long,
    val last: Long,
    val title: String,
    val explanation: String,
    val evidence: List<String>,
    val address: String = "",
    val source: String = "",
    val listed: String = "",
    val count: Long = 1,
    val reviewed: Boolean = false,
    val notificationAt: Long = 0L,
    val actual: Long = 0L,
    val usual: Long = 0L,
    val previous: Long = 0L,
    val grantedPermissions: Set<String> = emptySet(),
    val policyVersion: Int = 51
)
