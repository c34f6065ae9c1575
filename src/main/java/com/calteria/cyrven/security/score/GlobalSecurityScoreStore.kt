/*
 * Keeps the latest security score result in one process-wide state flow. The flow starts as null,
 * update replaces the value and clear resets it to null. Collectors only get the read-only view.
 */
package com.calteria.cyrven.security.score

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GlobalSecurityScoreStore {

    private val _scoreResult =
        MutableStateFlow<SecurityScoreResult?>(null)

    val scoreResult: StateFlow<SecurityScoreResult?> =
        _scoreResult.asStateFlow()

    fun update(scoreResult: SecurityScoreResult) {
        _scoreResult.value = scoreResult
    }

    fun clear() {
        _scoreResult.value = null
    }
}
