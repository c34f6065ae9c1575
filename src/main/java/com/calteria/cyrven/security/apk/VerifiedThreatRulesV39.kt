/*
 * Carries a sequence number, a digest and a list of threat signatures as one immutable value.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.ThreatSignature

data class VerifiedThreatRulesV39(val sequence: Long, val digest: String, val signatures: List<ThreatSignature>)
