/*
 * Holds one scored finding: its id, title, description, severity and points.
 */
package com.calteria.cyrven.security.behavior

data class AppBehaviorSignal(
    val id: String,
    val title: String,
    val description: String,
    val severity: AppBehaviorSeverity,
    val points: Int,
)
