/*
 * Lists installed packages with their requested permissions, runs each through PrivacyAnalyzer,
 * and derives per-app risk scores and a per-category device summary from that one app list. scan()
 * is the only public method, and nothing is cached, so every call queries the package manager
 * again.
 */
package com.calteria.cyrven.security.privacy

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

class PrivacyDeviceScanner(private val context: Context) {

    fun scan(): PrivacyDeviceScanResult {
        val packageManager = context.packageManager
        val packages = getVisiblePackages(packageManager)

        // Names are lowercased only for ordering, so the list sorts case-insensitively while
        // keeping the original labels.
        val apps = packages
            .mapNotNull { packageInfo -> createPrivacyAppInfo(packageManager, packageInfo) }
            .sortedBy { it.appName.lowercase() }
        val appRisks = createAppRisks(apps)

        // An app counts as sensitive when any of its assessments reaches 70, and highest
        // sensitivity falls back to 0 when no app has assessments.
        return PrivacyDeviceScanResult(
            apps = apps,
            appRisks = appRisks,
            visibleAppCount = apps.size,
            sensitiveAppCount = apps.count { app ->
                app.assessments.any { assessment -> assessment.sensitivity >= 70 }
            },
            highestSensitivity = apps
                .flatMap { it.assessments }
                .maxOfOrNull { it.sensitivity }
                ?: 0,
            isPackageVisibilityLimited = true,
            deviceSummary = createDeviceSummary(apps)
        )
    }

    private fun createDeviceSummary(apps: List<PrivacyAppInfo>): PrivacyDeviceSummary {
        // Each category takes its highest sensitivity across all apps, but appCount counts apps
        // rather than assessments, so several findings in one category count once per app.
        val summaries = apps
            .flatMap { app ->
                app.assessments.map { assessment -> assessment.category to assessment }
            }
            .groupBy { it.first }
            .map { entry ->
                PrivacyCategorySummary(
                    category = entry.key,
                    appCount = countAppsForCategory(apps, entry.key),
                    highestSensitivity = entry.value.maxOf { it.second.sensitivity }
                )
            }
            .sortedByDescending { it.appCount }

        // The total counts an app once per category it touches: A (camera, location) and B
        // (camera) give 2 + 1 = 3.
        return PrivacyDeviceSummary(
            categories = summaries,
            totalSensitiveAccesses = summaries.sumOf { it.appCount }
        )
    }

    private fun countAppsForCategory(
        apps: List<PrivacyAppInfo>,
        category: PrivacyCategory
    ): Int {
        return apps.count { app ->
            app.assessments.any { assessment -> assessment.category == category }
        }
    }

    private fun createAppRisks(apps: List<PrivacyAppInfo>): List<PrivacyAppRisk> {
        // Ascending score puts the riskiest apps first, and reasons keep the titles of at most
        // five assessments, highest sensitivity first.
        return apps
            .map { app ->
                val score = calculateAppPrivacyScore(app.assessments)
                PrivacyAppRisk(
                    packageName = app.packageName,
                    appName = app.appName,
                    score = score,
                    riskLevel = calculateRiskLevel(score),
                    reasons = app.assessments
                        .sortedByDescending { it.sensitivity }
                        .take(5)
                        .map { it.title }
                )
            }
            .sortedBy { it.score }
    }

    private fun calculateAppPrivacyScore(assessments: List<PrivacyAssessment>): Int {
        if (assessments.isEmpty()) return 100

        // Each category costs 12% of its highest sensitivity plus a flat 3 points.
        val categoryPenalty = assessments
            .groupBy { it.category }
            .values
            .sumOf { sameCategory ->
                val highestSensitivity = sameCategory.maxOf { it.sensitivity }
                ((highestSensitivity * 0.12).toInt()) + 3
            }

        // Example: camera at 80 plus location at 90 and 50 cost (9+3) + (10+3) = 25, giving 75
        // (MEDIUM), and the clamp keeps many categories from scoring below 0.
        return (100 - categoryPenalty).coerceIn(0, 100)
    }

    /**
     * Bands are 80-100 LOW, 60-79 MEDIUM, 30-59 HIGH and below 30 CRITICAL.
     */
    private fun calculateRiskLevel(score: Int): PrivacyRiskLevel {
        return when {
            score >= 80 -> PrivacyRiskLevel.LOW
            score >= 60 -> PrivacyRiskLevel.MEDIUM
            score >= 30 -> PrivacyRiskLevel.HIGH
            else -> PrivacyRiskLevel.CRITICAL
        }
    }

    private fun getVisiblePackages(packageManager: PackageManager): List<PackageInfo> {
        // GET_PERMISSIONS fills requestedPermissions; API 33 and later needs the long-based flags
        // object, and older releases use the deprecated int overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(
                    PackageManager.GET_PERMISSIONS.toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        }
    }

    private fun createPrivacyAppInfo(
        packageManager: PackageManager,
        packageInfo: PackageInfo
    ): PrivacyAppInfo? {
        // Packages without application info, and this app's own package, are dropped so they
        // appear in no count.
        val applicationInfo = packageInfo.applicationInfo ?: return null

        if (applicationInfo.packageName == context.packageName) return null

        // A blank label falls back to the package name, and a package that declares no permissions
        // is analysed as an empty list.
        val appName = packageManager.getApplicationLabel(applicationInfo).toString()
        val requestedPermissions = packageInfo.requestedPermissions?.toList() ?: emptyList()
        val assessments = PrivacyAnalyzer().analyze(requestedPermissions)

        return PrivacyAppInfo(
            packageName = applicationInfo.packageName,
            appName = appName.ifBlank { applicationInfo.packageName },
            permissions = requestedPermissions,
            assessments = assessments
        )
    }
}
