/*
 * Scores an APK's likely risky behavior from its static manifest data and metadata alone. A single
 * call to analyze reads the declared permissions and the counts of activities, services, receivers
 * and providers, then runs a fixed series of independent checks. Each check that matches adds one
 * BehaviorSignal carrying its own score impact. The impacts are summed and clamped to 0–100, and
 * that figure is returned together with the signals. No state is kept between calls.
 */
package com.calteria.cyrven.security.behavior

import android.Manifest
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.apk.ApkManifestInfo
import com.calteria.cyrven.security.apk.ApkMetadata
import com.calteria.cyrven.security.permission.PermissionAssessment

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
class StaticBehaviorAnalyzer : BehaviorAnalyzer {

    /**
     * permissionAssessments is accepted but never read; the result depends only on metadata and
     * manifestInfo.
     */
    override fun analyze(
        metadata: ApkMetadata,
        manifestInfo: ApkManifestInfo,
        permissionAssessments: List<PermissionAssessment>
    ): BehaviorAnalysisResult {
        val signals = mutableListOf<BehaviorSignal>()
        // Turned into a set so that the many contains checks below do set lookups, and so that
        // repeated declarations of one permission count once.
        val permissions = manifestInfo.permissions.toSet()

        val hasServices = manifestInfo.services.isNotEmpty()
        // Either the boot permission or any receiver name containing "boot" in any case (for
        // example "MyBootReceiver") is enough. On its own this flag adds nothing; it only matters
        // when combined with hasServices below.
        val hasBootReceiver = permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED) ||
            manifestInfo.receivers.any { it.contains("boot", ignoreCase = true) }
        val hasInternet = permissions.contains(Manifest.permission.INTERNET)
        val hasCamera = permissions.contains(Manifest.permission.CAMERA)
        val hasRecordAudio = permissions.contains(Manifest.permission.RECORD_AUDIO)
        val hasLocation = permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
            permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
        val hasSms = permissions.contains(Manifest.permission.READ_SMS) ||
            permissions.contains(Manifest.permission.RECEIVE_SMS) ||
            permissions.contains(Manifest.permission.SEND_SMS)
        val hasOverlay = permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
        val hasInstallPackagesPermission = permissions.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        // Matched as a literal string against the declared permission list, in the same way as the
        // other checks.
        val hasAccessibilityIndicator = permissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")

        // Every check below is independent, and signals are appended in this fixed order, so the
        // list order follows the code order, not severity.
        if (metadata.isDebuggable) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.DEBUGGABLE_APP,
                title = "Debuggable application",
                description = "APK debugging özelliğine açık şekilde işaretlenmiş.",
                severity = SecuritySeverity.MEDIUM,
                scoreImpact = 10,
                evidence = "ApplicationInfo.FLAG_DEBUGGABLE is enabled."
            )
        }

        if (hasAccessibilityIndicator) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.ACCESSIBILITY_SERVICE,
                title = "Accessibility service indicator",
                description = "APK, accessibility service kullanımı için bir izin göstergesi içeriyor.",
                severity = SecuritySeverity.HIGH,
                scoreImpact = 25,
                evidence = "android.permission.BIND_ACCESSIBILITY_SERVICE detected."
            )
        }

        // Both permissions are required; either one alone produces no signal.
        if (hasOverlay && hasInstallPackagesPermission) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.OVERLAY_AND_INSTALL_PATTERN,
                title = "Overlay and package installation pattern",
                description = "Uygulama overlay oluşturabilme ve paket kurulumu için iki güçlü capability içeriyor.",
                severity = SecuritySeverity.HIGH,
                scoreImpact = 25,
                evidence = "SYSTEM_ALERT_WINDOW + REQUEST_INSTALL_PACKAGES"
            )
        }

        if (hasSms && hasInternet) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.SMS_NETWORK_PATTERN,
                title = "SMS and network pattern",
                description = "SMS erişimi ile network erişiminin birlikte bulunması ek inceleme gerektiren bir davranış göstergesidir.",
                severity = SecuritySeverity.HIGH,
                scoreImpact = 20,
                evidence = "SMS-related permission + INTERNET"
            )
        }

        if (hasLocation && hasInternet) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.LOCATION_NETWORK_PATTERN,
                title = "Location and network pattern",
                description = "Konum erişimi ile network erişiminin birlikte bulunması privacy açısından incelenmelidir.",
                severity = SecuritySeverity.MEDIUM,
                scoreImpact = 12,
                evidence = "Location permission + INTERNET"
            )
        }

        if (hasCamera && hasRecordAudio && hasInternet) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.CAMERA_MICROPHONE_NETWORK_PATTERN,
                title = "Camera, microphone and network pattern",
                description = "Camera, microphone ve network erişimlerinin birlikte bulunması dikkat edilmesi gereken bir capability kombinasyonudur.",
                severity = SecuritySeverity.HIGH,
                scoreImpact = 20,
                evidence = "CAMERA + RECORD_AUDIO + INTERNET"
            )
        }

        if (hasBootReceiver && hasServices) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.BOOT_BACKGROUND_PATTERN,
                title = "Boot and background execution pattern",
                description = "Uygulama cihaz başlangıcıyla ilişkili bir receiver ve background service göstergelerine sahip.",
                severity = SecuritySeverity.MEDIUM,
                scoreImpact = 15,
                evidence = "BOOT receiver + Service component"
            )
        }

        // Either threshold is enough: 3 services with 0 receivers fires, and so do 2 services with
        // 5 receivers, but 2 services with 4 receivers does not.
        if (manifestInfo.services.size >= 3 || manifestInfo.receivers.size >= 5) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.MULTIPLE_BACKGROUND_COMPONENTS,
                title = "Multiple background components",
                description = "APK birden fazla background component içeriyor.",
                severity = SecuritySeverity.LOW,
                scoreImpact = 8,
                evidence = "Services=${manifestInfo.services.size}, Receivers=${manifestInfo.receivers.size}"
            )
        }

        // Activities and providers are counted here too, so an app with many activities alone, for
        // example 15 activities and nothing else, reaches the large-surface threshold below.
        val totalComponents = manifestInfo.activities.size +
            manifestInfo.services.size +
            manifestInfo.receivers.size +
            manifestInfo.providers.size

        if (totalComponents >= 15) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.LARGE_COMPONENT_SURFACE,
                title = "Large component surface",
                description = "APK manifestinde alışılmadık derecede geniş bir component yüzeyi bulunuyor.",
                severity = SecuritySeverity.LOW,
                scoreImpact = 6,
                evidence = "Total declared components=$totalComponents"
            )
        }

        // A targetSdk of 0 or below never fires, while 25 fires and 26 does not.
        if (metadata.targetSdk > 0 && metadata.targetSdk < 26) {
            signals += BehaviorSignal(
                type = BehaviorSignalType.LOW_TARGET_SDK,
                title = "Low target SDK",
                description = "APK oldukça eski bir Android target seviyesini hedefliyor.",
                severity = SecuritySeverity.MEDIUM,
                scoreImpact = 12,
                evidence = "targetSdk=${metadata.targetSdk}"
            )
        }

        // The sum can exceed 100. For example, accessibility (25) + overlay/install (25) + SMS
        // (20) + camera/mic (20) + boot (15) gives 105.
        val rawScore = signals.sumOf { it.scoreImpact }
        // The clamp keeps that 105 at 100. Every impact above is positive, so the lower bound of 0
        // is never reached by the shown checks.
        val behaviorRiskScore = rawScore.coerceIn(0, 100)

        return BehaviorAnalysisResult(
            riskScore = behaviorRiskScore,
            signals = signals
        )
    }
}
