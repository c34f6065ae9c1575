/*
 * Domain allowance; an until of 0 never expires, otherwise active while until exceeds now.
 */
package com.calteria.cyrven.security.network

data class NetworkAllowanceV48(
    val domain: String,
    val until: Long = 0L
) {
    fun active(now: Long) = until == 0L || until > now
}
