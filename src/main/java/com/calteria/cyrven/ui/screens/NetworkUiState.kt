/*
 * Network security result with a loading flag and error text, defaulting to null or false.
 */
package com.calteria.cyrven.ui.screens

import com.calteria.cyrven.security.network.NetworkSecurityResult

data class NetworkUiState(
    val result: NetworkSecurityResult? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
