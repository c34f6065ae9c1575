/*
 * Turns an app's declared permissions and a few simple flags into a risk score from 0 to 100, plus
 * the signals that explain it. analyze checks fixed permission combinations, the raw permission
 * count, debuggability, target SDK and the number of static indicators. It adds one signal for
 * each rule that fires. The score is the sum of signal points capped at 100, and the severity
 * labels travel with the signals without changing the score. The object keeps no state, so calls
 * are independent.
 */
package com.calteria.cyrven.security.behavior

import kotlin.ranges.coerceIn

object AppBehaviorAnalyzer {
    /**
     * With empty inputs the only signal possible is the legacy-target one, when targetSdk is below
     * 30. Otherwise the result is a score of 0 with no signals.
     */
    fun analyze(
        requestedPermissions: List<String>,
        staticSignals: List<String>,
        isDebuggable: Boolean,
        targetSdk: Int,
    ): AppBehaviorAssessment {

        // The set makes the combination checks ignore order and duplicates, but the count rules
        // below still use the original list.
        val permissions = requestedPermissions.toSet()
        val signals = mutableListOf<AppBehaviorSignal>()

        // The combination rules are independent, so one app can earn several of them.
        // Accessibility, overlay and install together yield 28 + 25 + 22 = 75 points.
        if (
            permissions.contains(
                "android.permission.BIND_ACCESSIBILITY_SERVICE",
            ) &&
            permissions.contains(
                "android.permission.SYSTEM_ALERT_WINDOW",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "accessibility_overlay",
                title = "Accessibility + Overlay capability",
                description = "The application declares accessibility-service and overlay capabilities together.",
                severity = AppBehaviorSeverity.HIGH,
                points = 28,
            )
        }

        if (
            permissions.contains(
                "android.permission.BIND_ACCESSIBILITY_SERVICE",
            ) &&
            permissions.contains(
                "android.permission.REQUEST_INSTALL_PACKAGES",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "accessibility_install",
                title = "Accessibility + Package installation",
                description = "The application combines accessibility capability with package-installation capability.",
                severity = AppBehaviorSeverity.HIGH,
                points = 25,
            )
        }

        if (
            permissions.contains(
                "android.permission.SYSTEM_ALERT_WINDOW",
            ) &&
            permissions.contains(
                "android.permission.REQUEST_INSTALL_PACKAGES",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "overlay_install",
                title = "Overlay + Package installation",
                description = "The application declares overlay and package-installation capabilities together.",
                severity = AppBehaviorSeverity.HIGH,
                points = 22,
            )
        }

        // All three SMS permissions are required, and any two of them alone add nothing.
        if (
            permissions.contains(
                "android.permission.READ_SMS",
            ) &&
            permissions.contains(
                "android.permission.RECEIVE_SMS",
            ) &&
            permissions.contains(
                "android.permission.SEND_SMS",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "full_sms_capability",
                title = "Broad SMS capability",
                description = "The application can potentially read, receive and send SMS messages based on its declared capabilities.",
                severity = AppBehaviorSeverity.HIGH,
                points = 22,
            )
        }

        // Needs both call-log permissions plus at least one of the read or write contacts
        // permissions.
        if (
            permissions.contains(
                "android.permission.READ_CALL_LOG",
            ) &&
            permissions.contains(
                "android.permission.WRITE_CALL_LOG",
            ) &&
            (
                permissions.contains(
                    "android.permission.READ_CONTACTS",
                ) ||
                permissions.contains(
                    "android.permission.WRITE_CONTACTS",
                )
            )
        ) {
            signals += AppBehaviorSignal(
                id = "communication_data_access",
                title = "Call log + Contacts access",
                description = "The application declares broad access to call-log and contact information.",
                severity = AppBehaviorSeverity.HIGH,
                points = 18,
            )
        }

        // The camera, microphone and fine-location trio is the only medium-severity combination,
        // and it adds 12 points.
        if (
            permissions.contains(
                "android.permission.CAMERA",
            ) &&
            permissions.contains(
                "android.permission.RECORD_AUDIO",
            ) &&
            permissions.contains(
                "android.permission.ACCESS_FINE_LOCATION",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "sensor_location_combination",
                title = "Multiple sensitive sensor capabilities",
                description = "Camera, microphone and precise-location capabilities are declared together.",
                severity = AppBehaviorSeverity.MEDIUM,
                points = 12,
            )
        }

        // Shares REQUEST_INSTALL_PACKAGES with other rules, so an app with overlay, broad storage
        // and install earns both this signal and the overlay-install one.
        if (
            permissions.contains(
                "android.permission.MANAGE_EXTERNAL_STORAGE",
            ) &&
            permissions.contains(
                "android.permission.REQUEST_INSTALL_PACKAGES",
            )
        ) {
            signals += AppBehaviorSignal(
                id = "storage_install",
                title = "Broad storage + Package installation",
                description = "The application declares broad storage-management capability together with package-installation capability.",
                severity = AppBehaviorSeverity.HIGH,
                points = 20,
            )
        }

        // Counts the raw list, so repeated entries raise the total. The else branch keeps the two
        // size signals exclusive: 10 points at 25 or more, 6 points at 15 to 24.
        if (requestedPermissions.size >= 25) {
            signals += AppBehaviorSignal(
                id = "very_large_permission_surface",
                title = "Very large permission surface",
                description = "The application declares 25 or more permissions.",
                severity = AppBehaviorSeverity.MEDIUM,
                points = 10,
            )
        } else if (requestedPermissions.size >= 15) {
            signals += AppBehaviorSignal(
                id = "large_permission_surface",
                title = "Large permission surface",
                description = "The application declares 15 or more permissions.",
                severity = AppBehaviorSeverity.LOW,
                points = 6,
            )
        }

        // Fires when the app is debuggable and declares any one of the three listed permissions,
        // even if no combination rule matched.
        if (
            isDebuggable &&
            (
                permissions.contains(
                    "android.permission.BIND_ACCESSIBILITY_SERVICE",
                ) ||
                permissions.contains(
                    "android.permission.SYSTEM_ALERT_WINDOW",
                ) ||
                permissions.contains(
                    "android.permission.REQUEST_INSTALL_PACKAGES",
                )
            )
        ) {
            signals += AppBehaviorSignal(
                id = "debuggable_privileged_capabilities",
                title = "Debuggable privileged application",
                description = "The application is marked debuggable while also declaring a powerful system capability.",
                severity = AppBehaviorSeverity.HIGH,
                points = 18,
            )
        }

        // Any target below 30 adds 5 points, including zero or negative values.
        if (targetSdk < 30) {
            signals += AppBehaviorSignal(
                id = "legacy_target_behavior",
                title = "Legacy Android target",
                description = "The application targets an older Android API level.",
                severity = AppBehaviorSeverity.LOW,
                points = 5,
            )
        }

        // Only the number of static signals matters, and their content is never inspected.
        if (staticSignals.size >= 6) {
            signals += AppBehaviorSignal(
                id = "multiple_static_indicators",
                title = "Multiple static indicators",
                description = "Several independent static security indicators were detected.",
                severity = AppBehaviorSeverity.MEDIUM,
                points = 8,
            )
        }

        // The sum can exceed 100. The three-permission case with debuggable and target 29 reaches
        // 75 + 18 + 5 = 98, and adding full SMS pushes it to 120 before it is clamped to 100. The
        // lower bound cannot bind, since every point value is positive.
        val riskScore = signals
            .sumOf { it.points }
            .coerceIn(0, 100)

        // Each rule adds its signal at most once, so deduplicating by id keeps the firing rules in
        // insertion order.
        return AppBehaviorAssessment(
            riskScore = riskScore,
            signals = signals.distinctBy { it.id },
        )
    }
}
