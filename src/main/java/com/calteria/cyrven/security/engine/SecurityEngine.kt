package com.calteria.cyrven.security.engine

import com.calteria.cyrven.domain.model.AnalysisStatus
import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityFinding
import kotlin.coroutines.cancellation.CancellationException

class SecurityEngine(
    private val analyzers: List<SecurityAnalyzer>
) {

    /**
     * Runs all registered analyzers and aggregates their findings.
     *
     * Each analyzer is invoked in sequence. Failures in a single analyzer
     * do not prevent execution from continuing to the remaining analyzers.
     */
    suspend fun analyze(target: AnalysisTarget): SecurityAnalysisResult {
        val allFindings = mutableListOf<SecurityFinding>()
        var failedAnalyzerCount = 0

        for (analyzer in analyzers) {
            try {
                // Findings keep analyzer order. A throwing analyzer contributes nothing, never a
                // partial list.
                val findings = analyzer.analyze(target)
                allFindings.addAll(findings)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failedAnalyzerCount++
                // Continue processing remaining analyzers; do not propagate.
            }
        }

        val status = when {
            // Must precede the FAILED check, since zero analyzers gives 0 == 0, which would
            // otherwise report FAILED.
            analyzers.isEmpty() -> AnalysisStatus.PARTIAL
            failedAnalyzerCount == analyzers.size -> AnalysisStatus.FAILED
            // For example, one of three failing yields PARTIAL.
            failedAnalyzerCount > 0 -> AnalysisStatus.PARTIAL
            else -> AnalysisStatus.COMPLETED
        }

        return SecurityAnalysisResult(
            target = target,
            findings = allFindings,
            status = status
        )
    }
}
