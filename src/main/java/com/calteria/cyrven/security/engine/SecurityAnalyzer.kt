/*
 * Contract for a named analyzer whose suspending analyze call turns a target into a list of
 * findings.
 */
package com.calteria.cyrven.security.engine

import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityFinding

interface SecurityAnalyzer {

    suspend fun analyze(target: AnalysisTarget): List<SecurityFinding>

    fun getName(): String
}
