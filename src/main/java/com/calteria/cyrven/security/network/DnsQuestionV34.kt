/*
 * Immutable value grouping a question's id, domain, end and type.
 */
package com.calteria.cyrven.security.network

data class DnsQuestionV34(
    val id: Int,
    val domain: String,
    val end: Int,
    val type: Int
)
