/*
 * Immutable snapshot of a keyed item's count, update time, error and loading state.
 */
package com.calteria.cyrven.security.network

data class NetworkListV48(
    val key: String,
    val name: String,
    val count: Int = 0,
    val updated: Long = 0,
    val error: String = "",
    val loading: Boolean = false
)
