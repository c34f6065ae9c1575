/*
 * Captures a comparable snapshot of one installed package from a PackageInfo. Version, identity
 * and certificates come from DevicePackageIdentityV39, and certificates are sorted so that two
 * snapshots of the same package compare equal as data classes.
 */
package com.calteria.cyrven.security.homescan

import android.content.pm.PackageInfo

data class InstalledQuickPackageV47(
    val name: String,
    val version: Long,
    val identity: String,
    val updated: Long,
    val paths: List<String>,
    val certificates: List<String>,
    val flags: Int
) {
    companion object {
        /**
         * A missing applicationInfo gives empty paths and flags 0; base /a.apk with splits
         * [/b.apk, /a.apk] gives paths [/a.apk, /b.apk].
         */
        fun from(info: PackageInfo): InstalledQuickPackageV47 =
            InstalledQuickPackageV47(
                name = info.packageName,
                version = DevicePackageIdentityV39.version(info),
                identity = DevicePackageIdentityV39.identity(info),
                updated = info.lastUpdateTime,
                paths = (listOfNotNull(info.applicationInfo?.sourceDir) +
                    (info.applicationInfo?.splitSourceDirs ?: emptyArray())).distinct(),
                certificates = DevicePackageIdentityV39.currentCertificatesV44(info).sorted(),
                flags = info.applicationInfo?.flags ?: 0
            )
    }
}
