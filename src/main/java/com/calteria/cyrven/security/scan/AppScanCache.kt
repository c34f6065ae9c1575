package com.calteria.cyrven.security.scan

import android.content.Context
import com.calteria.cyrven.ui.screens.AppAttackSurfaceInfo
import com.calteria.cyrven.ui.screens.AppExportedComponent
import com.calteria.cyrven.ui.screens.AppIntegrityInfo
import com.calteria.cyrven.ui.screens.AppIntentMatch
import com.calteria.cyrven.ui.screens.AppSecurityScore
import com.calteria.cyrven.ui.screens.DetectionConfidence
import com.calteria.cyrven.ui.screens.ThreatAssessment
import com.calteria.cyrven.ui.screens.ThreatVerdict
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quick-scan results kept across processes, one JSON entry per package name, so the background
 * job's results are shown the next time the app list opens.
 */
object AppScanCache {
    private const val PREFS = "antivix_app_scan_cache"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Entries that cannot be read are left out. */
    fun load(context: Context): Map<String, AppScanCacheEntry> =
        prefs(context).all.mapNotNull { (name, value) ->
            runCatching { name to entry(JSONObject(value as String)) }.getOrNull()
        }.toMap()

    fun save(context: Context, packageName: String, entry: AppScanCacheEntry) {
        prefs(context).edit().putString(packageName, json(entry).toString()).commit()
    }

    fun removeMissingPackages(context: Context, installed: Set<String>) {
        val prefs = prefs(context)
        val missing = prefs.all.keys - installed
        if (missing.isNotEmpty()) prefs.edit().apply { missing.forEach { remove(it) } }.commit()
    }

    private fun strings(values: List<String>) = JSONArray(values)

    private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }

    private fun json(e: AppScanCacheEntry) = JSONObject()
        .put("fingerprint", JSONObject()
            .put("versionCode", e.fingerprint.versionCode)
            .put("lastUpdateTime", e.fingerprint.lastUpdateTime)
            .put("sourcePath", e.fingerprint.sourcePath)
            .put("sourceSize", e.fingerprint.sourceSize)
            .put("sourceModified", e.fingerprint.sourceModified))
        .put("scannedAt", e.scannedAt)
        .put("integrity", JSONObject()
            .put("firstInstallTime", e.integrityInfo.firstInstallTime)
            .put("lastUpdateTime", e.integrityInfo.lastUpdateTime)
            .put("installer", e.integrityInfo.installerPackageName ?: JSONObject.NULL)
            .put("certificates", strings(e.integrityInfo.signingCertificateSha256))
            .put("multipleSigners", e.integrityInfo.hasMultipleSigners))
        .put("surface", e.attackSurfaceInfo.let { s ->
            JSONObject()
                .put("counts", JSONArray(listOf(s.activityCount, s.exportedActivityCount, s.serviceCount,
                    s.exportedServiceCount, s.receiverCount, s.exportedReceiverCount, s.providerCount,
                    s.exportedProviderCount, s.unprotectedExportedCount, s.exposureScore, s.intentMatchCount)))
                .put("matches", JSONArray(s.intentMatches.map {
                    JSONObject().put("componentName", it.componentName).put("componentType", it.componentType)
                        .put("pattern", it.pattern).put("action", it.action)
                        .put("data", it.dataDescription ?: JSONObject.NULL)
                }))
                .put("components", JSONArray(s.exportedComponents.map {
                    JSONObject().put("type", it.type).put("name", it.name)
                        .put("permission", it.permission ?: JSONObject.NULL)
                        .put("unprotected", it.isUnprotected).put("grantUri", it.grantUriPermissions)
                        .put("riskScore", it.riskScore).put("riskSeverity", it.riskSeverity)
                        .put("riskReasons", strings(it.riskReasons))
                        .put("patterns", strings(it.matchedIntentPatterns))
                }))
        })
        .put("score", e.securityScore.let {
            JSONObject().put("score", it.score).put("band", it.band).put("confidence", it.confidence.name)
                .put("contributions", JSONArray(listOf(it.threatContribution, it.behaviorContribution,
                    it.privacyContribution, it.attackSurfaceContribution, it.permissionContribution)))
        })
        .put("threat", e.threatAssessment.let {
            JSONObject().put("verdict", it.verdict.name).put("confidence", it.confidence.name)
                .put("riskScore", it.riskScore).put("evidence", strings(it.evidence))
                .put("basis", strings(it.detectionBasis))
        })
        .put("staticSignals", strings(e.staticSignals))
        .put("behaviorRiskScore", e.behaviorRiskScore)

    private fun entry(o: JSONObject): AppScanCacheEntry {
        val f = o.getJSONObject("fingerprint")
        val i = o.getJSONObject("integrity")
        val s = o.getJSONObject("surface")
        val c = s.getJSONArray("counts").let { a -> List(a.length()) { a.getInt(it) } }
        val score = o.getJSONObject("score")
        val parts = score.getJSONArray("contributions")
        val t = o.getJSONObject("threat")
        return AppScanCacheEntry(
            fingerprint = AppPackageFingerprint(f.getLong("versionCode"), f.getLong("lastUpdateTime"),
                f.getString("sourcePath"), f.getLong("sourceSize"), f.getLong("sourceModified")),
            scannedAt = o.getLong("scannedAt"),
            integrityInfo = AppIntegrityInfo(i.getLong("firstInstallTime"), i.getLong("lastUpdateTime"),
                if (i.isNull("installer")) null else i.getString("installer"),
                strings(i.getJSONArray("certificates")), i.getBoolean("multipleSigners")),
            attackSurfaceInfo = AppAttackSurfaceInfo(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10],
                s.getJSONArray("matches").let { a ->
                    List(a.length()) {
                        val m = a.getJSONObject(it)
                        AppIntentMatch(m.getString("componentName"), m.getString("componentType"),
                            m.getString("pattern"), m.getString("action"),
                            if (m.isNull("data")) null else m.getString("data"))
                    }
                },
                s.getJSONArray("components").let { a ->
                    List(a.length()) {
                        val x = a.getJSONObject(it)
                        AppExportedComponent(x.getString("type"), x.getString("name"),
                            if (x.isNull("permission")) null else x.getString("permission"),
                            x.getBoolean("unprotected"), x.getBoolean("grantUri"), x.getInt("riskScore"),
                            x.getString("riskSeverity"), strings(x.getJSONArray("riskReasons")),
                            strings(x.getJSONArray("patterns")))
                    }
                }),
            securityScore = AppSecurityScore(score.getInt("score"), score.getString("band"),
                DetectionConfidence.valueOf(score.getString("confidence")), parts.getInt(0), parts.getInt(1),
                parts.getInt(2), parts.getInt(3), parts.getInt(4)),
            threatAssessment = ThreatAssessment(ThreatVerdict.valueOf(t.getString("verdict")),
                DetectionConfidence.valueOf(t.getString("confidence")), t.getInt("riskScore"),
                strings(t.getJSONArray("evidence")), strings(t.getJSONArray("basis"))),
            staticSignals = strings(o.getJSONArray("staticSignals")),
            behaviorRiskScore = o.getInt("behaviorRiskScore"),
        )
    }
}
