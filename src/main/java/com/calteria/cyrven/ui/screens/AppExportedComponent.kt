package com.calteria.cyrven.ui.screens

/**
 * Details about a specific exported (publicly accessible) component.
 *
 * Exported components can be accessed by other applications.
 * An unprotected exported component (no permission requirement) can be
 * accessed by any other app on the device.
 *
 * @property type Component type
 * @property name Fully qualified class name of the component (e.g., "com.example.MainActivity")
 * @property permission Permission required to access this component, or null
 * @property isUnprotected True if the component can be accessed without any permission
 * @property grantUriPermissions True if the component allows temporary URI access grants
 * @property riskScore Calculated risk score
 * @property riskSeverity Categorical risk level, "INFO" by default
 * @property riskReasons Human-readable reasons explaining the risk score
 * @property matchedIntentPatterns Pattern categories matched by this component's intent filters
 */
data class AppExportedComponent(
    val type: String,
    val name: String,
    val permission: String?,
    val isUnprotected: Boolean,
    val grantUriPermissions: Boolean = false,
    val riskScore: Int = 0,
    val riskSeverity: String = "INFO",
    val riskReasons: List<String> = emptyList(),
    val matchedIntentPatterns: List<String> = emptyList()
)
