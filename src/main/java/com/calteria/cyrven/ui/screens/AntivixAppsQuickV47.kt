/*
 * Maps the flags of DeviceAnalysisV39 into a ThreatAssessment. Its reasons become "Özet: "
 * evidence, and its basis marker sends appReasonsV33 down the summary path.
 */
package com.calteria.cyrven.ui.screens

import com.calteria.cyrven.security.apk.DeviceAnalysisV39

/** Detection basis marker of the installed-app quick scan. */
internal const val APPS_QUICK_BASIS_V47 = "ANTIVIX_QUICK_V47"

/** Converts the device analysis result to the app-list domain in one step. */
internal fun appsQuickAssessmentV47(analysis: DeviceAnalysisV39): ThreatAssessment {
    // Malicious outranks suspicious, and incompleteness matters only when neither flag is set. For
    // example, a malicious but incomplete analysis gives MALICIOUS.
    val verdict = when {
        analysis.malicious -> ThreatVerdict.MALICIOUS
        analysis.suspicious -> ThreatVerdict.SUSPICIOUS
        !analysis.complete -> ThreatVerdict.UNABLE_TO_ANALYZE
        else -> ThreatVerdict.NO_THREATS_DETECTED
    }
    val confidence = when {
        analysis.malicious -> DetectionConfidence.HIGH
        analysis.suspicious -> DetectionConfidence.MEDIUM
        else -> DetectionConfidence.LOW
    }
    val score = when {
        analysis.malicious -> 100
        analysis.suspicious -> 80
        else -> 0
    }
    // Prefixed reasons come first, then evidence and limitations. distinct keeps the first copy of
    // each exact duplicate.
    val evidence = (analysis.reasons.map { "Özet: $it" } +
        analysis.evidence + analysis.limitations).distinct()
    return ThreatAssessment(
        verdict, confidence, score,
        evidence,
        listOf(
            APPS_QUICK_BASIS_V47,
            "Hızlı tarama: bilinen APK kimlikleri ve Android'in doğruladığı imzalayan sertifikaları.",
        ),
    )
}
