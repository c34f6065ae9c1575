/*
 * Supplies the quick scanner with device data: the package identity looked up by name, a policy
 * stamp, the local threat database version and signature snapshot, and a scratch directory in the
 * app cache.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import com.calteria.cyrven.security.threat.LocalThreatDatabase
import com.calteria.cyrven.security.threat.ThreatSignature
import java.io.File

internal class DeviceQuickSource(private val app: Context, override val rulesNote: String?) : InstalledQuickSourceV47 {
    override val directory: File = File(app.cacheDir, "antivix_apps_quick_v47")
    /**
     * Each call reads the package again, so the scanner can compare results to see changes between
     * listing and scanning.
     */
    override fun current(name: String) = InstalledQuickPackageV47.from(DevicePackageIdentityV39.get(app, name))
    override fun policyStamp() = DevicePackageIdentityV39.stamp(app)
    override fun rulesRevision() = LocalThreatDatabase.version()
    override fun signatures(): List<ThreatSignature> = LocalThreatDatabase.snapshot()
}
