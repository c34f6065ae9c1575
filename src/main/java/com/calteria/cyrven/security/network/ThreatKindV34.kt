/*
 * Two threat categories, each carrying the display text shown for it.
 */
package com.calteria.cyrven.security.network

enum class ThreatKindV34(val text: String) { MALWARE("Tehdit istihbarat listesinde"), PHISHING("Kimlik avı listesinde") }
