/*
 * Immutable record of one installed app: its identity, integrity, attack surface, score,
 * permissions, privacy and behavior assessments, and threat assessment. The count properties below
 * are recomputed from their lists on every read, so they always match the lists.
 */
package com.calteria.cyrven.ui.screens

import com.calteria.cyrven.security.behavior.AppBehaviorAssessment
import com.calteria.cyrven.security.permission.AppPermissionFinding
import com.calteria.cyrven.security.privacy.PrivacyAssessment

data class InstalledAppInfo(
    val label: String,
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val targetSdk: Int,
    val integrityInfo: AppIntegrityInfo,
    val attackSurfaceInfo: AppAttackSurfaceInfo,
    val securityScore: AppSecurityScore,
    val requestedPermissionCount: Int,
    val grantedPermissionCount: Int,
    val declaredPermissions: List<String>,
    val grantedPermissions: List<String>,
    val sensitivePermissions: List<String>,
    val permissionFindings: List<AppPermissionFinding>,
    val privacyAssessments: List<PrivacyAssessment>,
    val behaviorAssessment: AppBehaviorAssessment,
    val isSystemApp: Boolean,
    val isDebuggable: Boolean,
    val staticSignals: List<String>,
    val threatAssessment: ThreatAssessment,
) {
    val staticSignalCount: Int get() = staticSignals.size
    val sensitivePermissionCount: Int get() = sensitivePermissions.size
    val privacyAssessmentCount: Int get() = privacyAssessments.size
    /**
     * Takes the highest sensitivity among the privacy assessments, clamps it to 0..100, and gives
     * 0 when there are none; sensitivities 40 and 130 give 100.
     */
    val highestPrivacySensitivity: Int get() = privacyAssessments.maxOfOrNull { it.sensitivity }?.coerceIn(0, 100) ?: 0
}
