/*
 * Holds the outcome of one static scan of an APK as an immutable value, with entry counts, text
 * findings, a risk score and an optional error message.
 */
package com.calteria.cyrven.security.apk

/**
 * Only the first seven fields are required; if the rest are left out, signatureStatus is
 * NOT_CHECKED, engineVersion is 39, the remaining counts are zero and the lists are empty.
 */
data class ApkDeepStaticScanResult(
    val scanned: Boolean,
    val dexEntryCount: Int,
    val archiveEntryCount: Int,
    val embeddedArchiveCount: Int,
    val nativeLibraryCount: Int,
    val findings: List<String>,
    val staticRiskScore: Int,
    val errorMessage: String? = null,
    val payloadSha256: String? = null,
    val signingCertificateSha256: List<String> = emptyList(),
    val signatureStatus: String = "NOT_CHECKED",
    val inspectedMethodCount: Int = 0,
    val actualInvokeCount: Int = 0,
    val rules: List<ApkStaticRuleV25> = emptyList(),
    val limitations: List<String> = emptyList(),
    val embeddedCodeSha256: List<String> = emptyList(),
    val engineVersion: String = "39",
    val embeddedArtifacts: List<ApkCodeArtifactV26> = emptyList(),
    val behaviorProofsV27: List<ApkBehaviorProofV27> = emptyList(),
    val behaviorProofScopeCompleteV29: Boolean = false,
    val inputArtifactsV39: List<ApkCodeArtifactV26> = emptyList()
)
