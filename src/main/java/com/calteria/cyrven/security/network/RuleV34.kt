/*
 * Per-rule flags for Wi-Fi and mobile, both enabled by default.
 */
package com.calteria.cyrven.security.network

data class RuleV34(val wifi: Boolean = true, val mobile: Boolean = true)
