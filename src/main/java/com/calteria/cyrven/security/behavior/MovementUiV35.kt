/*
 * Immutable snapshot of screen state whose defaults describe a loading screen with monitoring
 * inactive, notifications assumed allowed, no incidents or coverage, and nothing learned yet.
 */
package com.calteria.cyrven.security.behavior

data class MovementUiV35(
    val loading: Boolean = true,
    val active: Boolean = false,
    val pausedReason: String = "",
    val usageAccess: Boolean = false,
    val usageAvailable: Boolean = false,
    val notifications: Boolean = true,
    val notificationPermission: Boolean = true,
    val incidents: List<MovementIncidentV35> = emptyList(),
    val coverage: List<MovementCoverageV35> = emptyList(),
    val learnedDays: Int = 0,
    val learnedApps: Int = 0,
    val storageError: String = "",
    val preparing: Boolean = false
)
