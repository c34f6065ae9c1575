/*
 * Supplies a quick installed-package scan with its directory, policy stamp, rules revision,
 * per-package lookup and threat signatures.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.threat.ThreatSignature
import java.io.File

interface InstalledQuickSourceV47 {
    val directory: File; val rulesNote: String?
    fun policyStamp(): String
    fun rulesRevision(): Long
    fun current(name: String): InstalledQuickPackageV47?
    fun signatures(): List<ThreatSignature>
}
