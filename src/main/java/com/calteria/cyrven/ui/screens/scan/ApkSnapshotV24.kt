/*
 * Captures one scan's state for display: phase and stage text, file name, version and size,
 * verdict flags, risk scores, notes, missing items and evidence. Nullable numbers default to null
 * and lists to empty, so an idle snapshot needs only its phase.
 */
package com.calteria.cyrven.ui.screens.scan

data class ApkSnapshotV24(
    val phase: ApkPhaseV24,
    val stage: String = "",
    val name: String = "APK dosyası",
    val version: String? = null,
    val sizeBytes: Long? = null,
    val malicious: Boolean = false,
    val suspicious: Boolean = false,
    val threatAvailable: Boolean = false,
    val complete: Boolean = false,
    val privacyScore: Int? = null,
    val behaviorRisk: Int? = null,
    val staticRisk: Int? = null,
    val notes: List<ApkNoteV24> = emptyList(),
    val missing: List<String> = emptyList(),
    val progressPercent: Int? = null,
    val threatEvidence: List<String> = emptyList(),
    val codeMaliciousV28: Boolean = false
)
