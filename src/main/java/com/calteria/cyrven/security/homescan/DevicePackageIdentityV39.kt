/*
 * Derives per-package values used to match and cache scan results: a version number, an identity
 * digest built from package name, first install time and signers, certificate fingerprints, and a
 * cache key. `get` loads a PackageInfo with the signing and permission flags these helpers read,
 * choosing the API by SDK level. `stamp` and `cacheKey` combine the analysis policy, SDK level and
 * this app's update time, so a cached key changes whenever any of them changes.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.calteria.cyrven.security.apk.AntivixDeviceAnalysisV39
import java.security.MessageDigest

object DevicePackageIdentityV39 {
    /** SHA-256 hex digests of the package's current signing certificates, without duplicates. */
    fun currentCertificatesV44(p: PackageInfo): List<String> {
        // From API 28 the current APK content signers are read; older levels use the deprecated
        // signatures array. A missing array yields an empty list, and `distinct` removes repeated
        // fingerprints.
        val signers = if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners ?: emptyArray()
        else @Suppress("DEPRECATION") (p.signatures ?: emptyArray())
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }.distinct()
    }

    /**
     * From API 28 `longVersionCode` also carries versionCodeMajor; older levels widen the int
     * `versionCode`.
     */
    fun version(p: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    fun identity(p: PackageInfo): String { val s = when {
        // With several signers all current signers are used; with one, only the first entry of the
        // signing certificate history is used. Each signer is digested and the digests are sorted,
        // so signer order does not matter. Because `firstInstallTime` is part of the input, a
        // reinstall yields a new identity even with the same certificates.
        Build.VERSION.SDK_INT >= 28 -> p.signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners.toList() else (it.signingCertificateHistory ?: emptyArray<Signature>()).take(1) } ?: emptyList()
        else -> @Suppress("DEPRECATION") (p.signatures ?: emptyArray()).toList()
    }; return AntivixDevicePolicyV39.digest(p.packageName + "|" + p.firstInstallTime + "|" +
        s.map { AntivixDevicePolicyV39.digest(it.toCharsString()) }.sorted().joinToString()) }
    /**
     * From API 33 the PackageInfoFlags overload is used, and below that the int overload.
     * GET_SIGNING_CERTIFICATES fills signingInfo and GET_SIGNATURES fills signatures, matching
     * what `identity` and `currentCertificatesV44` read. The call throws NameNotFoundException for
     * a package that is not installed.
     */
    fun get(context: Context, pkg: String) = if (Build.VERSION.SDK_INT >= 33)
        context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(
            (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES).toLong()
            or PackageManager.GET_PERMISSIONS.toLong()))
    else @Suppress("DEPRECATION") context.packageManager.getPackageInfo(pkg,
        (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
        or PackageManager.GET_PERMISSIONS)

    /** Stamp of the analysis policy, SDK level and this app's last update. */
    fun stamp(context: Context): String {
        // If this app's own package info cannot be read, the update time falls back to 0.
        return AntivixDeviceAnalysisV39.policyStamp() + "|" + Build.VERSION.SDK_INT +
            "|" + runCatching { context.packageManager.getPackageInfo(
                context.packageName,0).lastUpdateTime }.getOrDefault(0L) }

    /**
     * All parts are joined with separators before digesting, so a change in any of them, including
     * hash order, yields a different key.
     */
    fun cacheKey(stamp: String, pkg: String, version: String, identity: String, kind: String,
        hashes: List<String>): String = AntivixDevicePolicyV39.digest(
        stamp + "|" + pkg + "|" + version + "|" + identity + "|" + kind + "|" + hashes.joinToString(","))
}
