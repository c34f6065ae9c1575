/*
 * A match result: the queried domain, the listed domain that matched, its category and source.
 */
package com.calteria.cyrven.security.network

data class ThreatV34(val domain: String, val listedDomain: String, val kind: ThreatKindV34, val source: String)
