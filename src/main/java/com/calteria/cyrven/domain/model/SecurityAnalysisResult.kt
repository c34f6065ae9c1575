/*
 * Bundles one analysis target with its list of findings and overall AnalysisStatus.
 */
package com.calteria.cyrven.domain.model

data class SecurityAnalysisResult(
    val target: AnalysisTarget,
    val findings: List<SecurityFinding>,
    val status: AnalysisStatus
)
