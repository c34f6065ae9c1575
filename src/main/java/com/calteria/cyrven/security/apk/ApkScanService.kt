/*
 * Scans an APK picked by URI in stages. It resolves the URI to a file, parses metadata, then
 * separately parses the manifest. It runs permission, combination and privacy analyzers over the
 * manifest permissions and packs everything into one ApkScanResult. Each stage that yields null
 * returns early with whatever was gathered so far plus a user-facing message.
 */
package com.calteria.cyrven.security.apk

import android.content.Context
import android.net.Uri
import com.calteria.cyrven.security.permission.PermissionCombinationAnalyzer
import com.calteria.cyrven.security.permission.PermissionFindingMapper
import com.calteria.cyrven.security.permission.PermissionIntelligenceAnalyzer
import com.calteria.cyrven.security.privacy.PrivacyAnalyzer

class ApkScanService(
    private val context: Context
) {

    private val fileResolver = ApkFileResolver(context)

    private val apkAnalyzer = ApkAnalyzer(context)

    private val permissionAnalyzer =
        PermissionIntelligenceAnalyzer()

    private val permissionFindingMapper =
        PermissionFindingMapper()

    private val permissionCombinationAnalyzer =
        PermissionCombinationAnalyzer

    private val apkSecurityFindingMapper =
        ApkSecurityFindingMapper()

    private val privacyAnalyzer =
        PrivacyAnalyzer()

    /**
     * Any Exception thrown by a stage is caught and becomes a failed result carrying its message,
     * or a fallback text when the message is null, so callers get a result value rather than an
     * exception.
     */
    fun scan(uri: Uri): ApkScanResult {

        return try {

            // A null file means nothing can be analyzed, so the result has no metadata, empty
            // lists and a false flag.
            val file = fileResolver.resolve(uri)
                ?: return ApkScanResult(
                    null,
                    null,
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    false,
                    "APK dosyasına erişilemedi."
                )

            val metadata = apkAnalyzer.analyze(file)
                ?: return ApkScanResult(
                    null,
                    null,
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    false,
                    "Seçilen dosya geçerli bir APK olarak ayrıştırılamadı."
                )

            // The manifest is parsed after metadata succeeds, and its absence is not treated as
            // fatal.
            val manifest = apkAnalyzer.analyzeManifest(file)

            val apkFindings = apkSecurityFindingMapper.map(metadata)

            // Without a manifest the flag stays true, and metadata plus APK-level findings are
            // kept while the permission-based lists stay empty.
            if (manifest == null) {
                return ApkScanResult(
                    metadata,
                    null,
                    emptyList(),
                    emptyList(),
                    apkFindings,
                    emptyList(),
                    true,
                    "APK manifest bilgileri okunamadı."
                )
            }

            val assessments = permissionAnalyzer.analyze(
                manifest.permissions
            )

            val permissionFindings =
                permissionFindingMapper.map(assessments)

            val combinationFindings =
                permissionCombinationAnalyzer.analyze(
                    manifest.permissions
                )

            // distinctBy keeps the first occurrence, so when a permission finding and a
            // combination finding share an id, only the permission one survives.
            val findings = (permissionFindings + combinationFindings)
                .distinctBy { it.id }

            val privacyAssessments = privacyAnalyzer.analyze(
                manifest.permissions
            )

            // Full success: every list filled and the message null.
            ApkScanResult(
                metadata,
                manifest,
                assessments,
                findings,
                apkFindings,
                privacyAssessments,
                true,
                null
            )

        } catch (exception: Exception) {

            ApkScanResult(
                null,
                null,
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                false,
                exception.message
                    ?: "APK analiz edilirken bir hata oluştu."
            )
        }
    }
}
