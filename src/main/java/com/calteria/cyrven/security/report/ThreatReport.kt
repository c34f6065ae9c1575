/*
 * Carries the result of one security analysis as an immutable record: the target and its status,
 * its findings, an overall severity, a creation time and optional threat-intelligence data.
 */
package com.calteria.cyrven.security.report

import com.calteria.cyrven.domain.model.AnalysisStatus
import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.threat.ThreatIntelligenceResult

data class ThreatReport(
    val target: AnalysisTarget,
    val status: AnalysisStatus,
    val findings: List<SecurityFinding>,
    val overallSeverity: SecuritySeverity?,
    val generatedAt: Long,
    val threatIntelligence: ThreatIntelligenceResult? = null,
)
