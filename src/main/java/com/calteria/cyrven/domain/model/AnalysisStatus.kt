/*
 * The three outcome states a SecurityAnalysisResult can report for one analysis.
 */
package com.calteria.cyrven.domain.model

enum class AnalysisStatus {
    COMPLETED,
    PARTIAL,
    FAILED
}
