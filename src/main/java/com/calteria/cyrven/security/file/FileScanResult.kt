/*
 * Bundles the analysis, with its findings, and the score that FileScanService computed from it.
 */
package com.calteria.cyrven.security.file

import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.security.score.SecurityScoreResult

data class FileScanResult(
    val analysisResult: SecurityAnalysisResult,
    val scoreResult: SecurityScoreResult
)
