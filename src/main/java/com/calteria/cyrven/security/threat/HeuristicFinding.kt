/*
 * A heuristic score together with the evidence lines that support it.
 */
package com.calteria.cyrven.security.threat

internal data class HeuristicFinding(
    val score: Int,
    val evidence: List<String>
)
