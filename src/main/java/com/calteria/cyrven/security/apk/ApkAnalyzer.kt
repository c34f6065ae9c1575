/*
 * Reads an APK file without installing it, using PackageManager's archive parsing, and reports two
 * separate summaries: identity and version metadata, and the requested permissions plus declared
 * components. Both public methods reject a missing path or a non-file, then call getPackageInfo,
 * which always asks for the same flag set. Each call therefore parses the archive again. A null
 * result means the file was absent or could not be parsed; analyze also returns null when no
 * applicationInfo comes back.
 */
package com.calteria.cyrven.security.apk

import android.content.Context
import android.os.Build
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File

class ApkAnalyzer(private val context: Context) {

    @Suppress("DEPRECATION")
    fun analyze(apkFile: File): ApkMetadata? {
        // A missing path or a directory yields null rather than an exception.
        if (!apkFile.exists() || !apkFile.isFile) return null
        val packageManager = context.packageManager
        val packageInfo = getPackageInfo(packageManager, apkFile.absolutePath) ?: return null
        val applicationInfo = packageInfo.applicationInfo ?: return null
        // For an archive that is not installed, these paths are pointed at the file itself so that
        // getApplicationLabel below resolves the label from this APK's resources.
        applicationInfo.sourceDir = apkFile.absolutePath
        applicationInfo.publicSourceDir = apkFile.absolutePath
        return ApkMetadata(
            packageName = packageInfo.packageName,
            appName = packageManager.getApplicationLabel(applicationInfo).toString(),
            versionName = packageInfo.versionName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is only available from API 28 (P).
                packageInfo.longVersionCode
            } else {
                // Older platforms expose only the int versionCode, which is widened to Long so
                // both branches produce the same type.
                packageInfo.versionCode.toLong()
            },
            targetSdk = applicationInfo.targetSdkVersion,
            minSdk = applicationInfo.minSdkVersion.takeIf { it > 0 },
            isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }

    /**
     * Ayrıştırılmış manifest/bileşen verisi.
     */
    @Suppress("DEPRECATION")
    fun analyzeManifest(apkFile: File): ApkManifestInfo? {
        if (!apkFile.exists() || !apkFile.isFile) return null
        val packageManager = context.packageManager
        val packageInfo = getPackageInfo(packageManager, apkFile.absolutePath) ?: return null
        // Null arrays, meaning nothing was declared or returned, become empty lists, and
        // components whose name is null are dropped.
        return ApkManifestInfo(
            permissions = packageInfo.requestedPermissions?.toList().orEmpty(),
            activities = packageInfo.activities?.mapNotNull { it.name }.orEmpty(),
            services = packageInfo.services?.mapNotNull { it.name }.orEmpty(),
            receivers = packageInfo.receivers?.mapNotNull { it.name }.orEmpty(),
            providers = packageInfo.providers?.mapNotNull { it.name }.orEmpty()
        )
    }

    /**
     * Requests metadata, permissions and all four component types in one parse and returns null
     * when the archive cannot be read. From Android 13 (TIRAMISU), the flags go through
     * PackageInfoFlags as a Long, so each int flag is widened before being OR-ed together; earlier
     * versions use the deprecated int overload with the same bits.
     */
    private fun getPackageInfo(packageManager: PackageManager, apkPath: String): PackageInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                apkPath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong() or
                    PackageManager.GET_PERMISSIONS.toLong() or
                    PackageManager.GET_ACTIVITIES.toLong() or
                    PackageManager.GET_SERVICES.toLong() or
                    PackageManager.GET_PROVIDERS.toLong() or
                    PackageManager.GET_RECEIVERS.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(
                apkPath,
                PackageManager.GET_META_DATA or
                    PackageManager.GET_PERMISSIONS or
                    PackageManager.GET_ACTIVITIES or
                    PackageManager.GET_SERVICES or
                    PackageManager.GET_PROVIDERS or
                    PackageManager.GET_RECEIVERS
            )
        }
    }
}
