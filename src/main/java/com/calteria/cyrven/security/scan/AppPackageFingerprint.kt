/*
 * Records an installed package's version code, update time, and the size and modification time of
 * its base APK. A stored fingerprint can then reveal whether the package has changed since it was
 * taken.
 */
package com.calteria.cyrven.security.scan

import android.content.pm.PackageInfo

import androidx.core.content.pm.PackageInfoCompat

import java.io.File

data class AppPackageFingerprint(
    val versionCode: Long,
    val lastUpdateTime: Long,
    val sourcePath: String,
    val sourceSize: Long,
    val sourceModified: Long
) {
    /**
     * Compares all five fields through data-class equality against a freshly built fingerprint.
     */
    fun matches(packageInfo: PackageInfo): Boolean {
        return this == from(packageInfo)
    }

    companion object {
        fun from(packageInfo: PackageInfo): AppPackageFingerprint {
            // Without applicationInfo, or with a blank path, no File is created, so size and
            // modification time are 0.
            val sourcePath = packageInfo.applicationInfo?.sourceDir.orEmpty()
            val sourceFile = sourcePath.takeIf { it.isNotBlank() }?.let(::File)

            return AppPackageFingerprint(
                versionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
                lastUpdateTime = packageInfo.lastUpdateTime,
                sourcePath = sourcePath,
                sourceSize = sourceFile?.length() ?: 0L,
                sourceModified = sourceFile?.lastModified() ?: 0L
            )
        }
    }
}
