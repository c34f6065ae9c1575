/*
 * Bundles one APK scan's outcome: metadata, manifest, permission and privacy assessments, and two
 * finding lists.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.security.permission.PermissionAssessment
import com.calteria.cyrven.security.privacy.PrivacyAssessment

/**
 * metadata and manifestInfo are nullable, and errorMessage defaults to null, so a result can be
 * built without any of them.
 */
data class ApkScanResult(
    val metadata: ApkMetadata?,
    val manifestInfo: ApkManifestInfo?,
    val permissionAssessments: List<PermissionAssessment>,
    val permissionFindings: List<SecurityFinding>,
    val apkSecurityFindings: List<SecurityFinding>,
    val privacyAssessments: List<PrivacyAssessment>,
    val isValidApk: Boolean,
    val errorMessage: String? = null,
)
