/*
 * Immutable event record in which unset fields default to a random UUID id, first equal to time,
 * and a count of 1.
 */
package com.calteria.cyrven.security.network

import java.util.UUID

data class NetworkEventV34(
    val time: Long,
    val app: String,
    val uid: Int,
    val domain: String,
    val message: String,
    val source: String = "",
    val listed: String = "",
    val threat: Boolean = false,
    val http: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
    val first: Long = time,
    val count: Long = 1,
    val kind: NetworkEventKindV48 = if (threat) {
        /**
         * By default threat outranks http, so both true gives MALWARE, and PHISHING and LEGACY
         * appear only when passed explicitly.
         */
        NetworkEventKindV48.MALWARE
    } else {
        if (http) NetworkEventKindV48.HTTP else NetworkEventKindV48.RULE
    },
    val attribution: String = ""
)
