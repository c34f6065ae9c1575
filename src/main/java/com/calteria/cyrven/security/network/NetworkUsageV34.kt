/*
 * Pairs an app's uid and name with its upload and download totals as Longs.
 */
package com.calteria.cyrven.security.network

data class NetworkUsageV34(
    val uid: Int,
    val name: String,
    val upload: Long,
    val download: Long,
)
