/*
 * Scans an installed app's base and split APKs and returns a DeviceAnalysisV39, reusing a stored
 * result when the inputs still match. Before hashing, it records the package identity and the rule
 * state, and it rechecks both afterwards. If either moved during the scan, it returns an uncached
 * result instead. Every scan shares one work budget, combined with the caller's keepGoing.
 * Snapshots opened in the cache directory are closed in the finally block on every exit path.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.calteria.cyrven.security.apk.AntivixDeviceAnalysisV39
import com.calteria.cyrven.security.apk.AntivixDeviceLimitsV45
import com.calteria.cyrven.security.apk.AntivixDevicePerformanceV42
import com.calteria.cyrven.security.apk.AntivixSnapshotV39
import com.calteria.cyrven.security.apk.AntivixWorkBudgetV45
import com.calteria.cyrven.security.apk.AntivixWorkLimitV45
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import java.io.File

object AntivixInstalledAnalysisV39 {
    /**
     * Wraps keepGoing in a work budget of 25_000L, and the scan polls the guarded check as
     * shouldContinue.
     */
    fun scan(
        context: Context,
        applicationInfo: ApplicationInfo,
        keepGoing: () -> Boolean = { true },
    ): DeviceAnalysisV39 = scanBoundedV45(
        context,
        applicationInfo,
        AntivixWorkBudgetV45(25_000L).guarded(keepGoing),
    )

    private fun scanBoundedV45(
        context: Context,
        info: ApplicationInfo,
        shouldContinue: () -> Boolean,
    ): DeviceAnalysisV39 {
        val snapshots = mutableListOf<AntivixSnapshotV39>()
        AntivixDevicePerformanceV42.parallelism(context)
        val rulesLimitation = AntivixDeviceRulesV39.load(context)
        // Captured before any hashing, so the check after the scan can compare it with a fresh
        // read.
        val initialIdentity=DevicePackageIdentityV39.get(context,info.packageName)
        val workDirectory = File(context.cacheDir, "antivix_installed_v39")
        // Thrown outside the try, so no snapshot exists yet and none needs closing.
        if (!workDirectory.exists() && !workDirectory.mkdirs()) {
            throw IllegalStateException("Tarama alanı oluşturulamadı.")
        }
        try {
        // Lists the base APK first, then the splits, with duplicates removed. An empty list fails
        // require with an exception that the catch below does not handle.
        val sources = (listOfNotNull(info.sourceDir) + (info.splitSourceDirs ?: emptyArray())).distinct()
        require(sources.isNotEmpty())
        val primaryPath = File(sources.first()).canonicalPath
        // Exclusion is decided by the first path only, which is the base APK whenever sourceDir is
        // non-null.
        if (AntivixDevicePolicyV39.excludeApplication(info.flags, primaryPath)) {
            return DeviceAnalysisV39(
                false,
                limitations = listOf("Fabrikadan gelen sistem APK'sı tarama kapsamı dışında."),
                inspection = "EXCLUDED",
            )
        }
        val files = sources.map { File(it).canonicalFile }.filterNot { AntivixDevicePolicyV39.isSystemPath(it.path) }
        // Each snapshot is added to the list as soon as it is made, so the finally block closes
        // earlier snapshots even if a later one throws.
        files.mapTo(snapshots) { AntivixSnapshotV39.installed(it, workDirectory, shouldContinue) }
        val hashes = snapshots.map { it.sha256 }
        val stamp = DevicePackageIdentityV39.stamp(context)
        val scanKey = DevicePackageIdentityV39.cacheKey(stamp, initialIdentity.packageName, DevicePackageIdentityV39.version(initialIdentity).toString(), DevicePackageIdentityV39.identity(initialIdentity), "", hashes)
        // A stored result is used only if it is marked reusable and its input hashes equal the new
        // ones. Otherwise the APK set is analysed afresh.
        var result = DeviceStoreV39(context).use { store ->
            store.cached(scanKey)?.takeIf { it.reusable&&it.inputHashes==hashes } ?: AntivixDeviceAnalysisV39.apkSet(
                snapshots,
                info.packageName,
                shouldContinue,
                sdkInt = Build.VERSION.SDK_INT,
                limits = AntivixDeviceLimitsV45.limits(),
            )
        }
        // The source list is already distinct, so the sizes differ only when system-partition
        // parts were filtered out.
        if (files.size != sources.size) {
            result = result.copy(false, limitations = result.limitations + "Sistem bölümündeki APK parçası tarama kapsamı dışında.")
        }
        val identityChanged = DevicePackageIdentityV39.get(context,info.packageName).let { current -> snapshots.any { !it.sourceUnchanged(shouldContinue) } || initialIdentity.lastUpdateTime!=current.lastUpdateTime || DevicePackageIdentityV39.identity(initialIdentity)!=DevicePackageIdentityV39.identity(current) || DevicePackageIdentityV39.version(initialIdentity)!=DevicePackageIdentityV39.version(current) || sources!=(listOfNotNull(current.applicationInfo?.sourceDir) + (current.applicationInfo?.splitSourceDirs ?: emptyArray())).distinct() }
        // The package or the device stamp moved during the scan, so the result is not trusted or cached.
        if (identityChanged || stamp!=DevicePackageIdentityV39.stamp(context)) return DeviceAnalysisV39(false,limitations=listOf("Uygulama veya tehdit kuralları değişti. Yeniden kontrol et."), inputHashes=hashes)
        // Cached before the rules limitation is added, so later reads of this entry do not carry
        // it.
        DeviceStoreV39(context).use { it.cache(scanKey,result) }
        if (rulesLimitation != null) result = result.copy(false, limitations = result.limitations + rulesLimitation)
        return result
        } catch (e: AntivixWorkLimitV45) {
            return DeviceAnalysisV39(
                false,
                limitations = listOf(e.message ?: "İnceleme süresi doldu."),
                inspection = "DEVICE_LIMITED_V45",
            )
        }
        finally { snapshots.forEach { it.close() } }
    }
}
