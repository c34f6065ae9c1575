/*
 * Defines how APK metadata, manifest details and per-permission assessments are turned into a risk
 * score along with the signals that support it.
 */
package com.calteria.cyrven.security.behavior

import com.calteria.cyrven.security.apk.ApkManifestInfo
import com.calteria.cyrven.security.apk.ApkMetadata
import com.calteria.cyrven.security.permission.PermissionAssessment

interface BehaviorAnalyzer {
    fun analyze(
        metadata: ApkMetadata,
        manifestInfo: ApkManifestInfo,
        permissionAssessments: List<PermissionAssessment>,
    ): BehaviorAnalysisResult
}
