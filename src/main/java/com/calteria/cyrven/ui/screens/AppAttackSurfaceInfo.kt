package com.calteria.cyrven.ui.screens

/**
 * Represents the complete attack surface profile of an application.
 *
 * The attack surface consists of all potential entry points into the app -
 * its exported components, intent filters, and permission configurations.
 *
 * This data class aggregates all attack surface information into a single
 * structure for easy display and analysis.
 *
 * @property activityCount Total number of activities declared in the app
 * @property exportedActivityCount Number of activities that can be launched by other apps
 * @property serviceCount Total number of services declared in the app
 * @property exportedServiceCount Number of services that can be bound/started by other apps
 * @property receiverCount Total number of broadcast receivers declared in the app
 * @property exportedReceiverCount Number of receivers that can receive broadcasts from other apps
 * @property providerCount Total number of content providers declared in the app
 * @property exportedProviderCount Number of providers that can be accessed by other apps
 * @property unprotectedExportedCount Number of exported components without permission protection
 * @property exposureScore Calculated exposure score
 * @property intentMatchCount Number of intent filter matches
 * @property intentMatches Detailed list of intent filter matches
 * @property exportedComponents List of all exported components with security details
 */
data class AppAttackSurfaceInfo(
    val activityCount: Int,
    val exportedActivityCount: Int,
    val serviceCount: Int,
    val exportedServiceCount: Int,
    val receiverCount: Int,
    val exportedReceiverCount: Int,
    val providerCount: Int,
    val exportedProviderCount: Int,
    val unprotectedExportedCount: Int,
    val exposureScore: Int,
    val intentMatchCount: Int,
    val intentMatches: List<AppIntentMatch>,
    val exportedComponents: List<AppExportedComponent>
)
