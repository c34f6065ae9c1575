/*
 * A single suspending call that yields a NetworkSecurityResult.
 */
package com.calteria.cyrven.security.network

interface NetworkAnalyzer {
    suspend fun analyze(): NetworkSecurityResult
}
