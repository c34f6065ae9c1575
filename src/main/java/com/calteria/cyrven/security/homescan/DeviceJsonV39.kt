/*
 * Converts home deep-scan results and their parts (APK analysis, findings, category stats,
 * coverage and device checks) to and from org.json objects. Each part has a writer that builds a
 * JSONObject and a reader that rebuilds the object from one. The result writer and reader nest the
 * others by calling finding, stats and coverage for each sub-object. Whole results are tagged with
 * schema 39, and the finding and coverage readers fall back to defaults when later keys are
 * absent.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object DeviceJsonV39 {
    /**
     * Strings are put in iteration order, so a list's order is kept in the array.
     */
    fun strings(values: Collection<String>): JSONArray = JSONArray().also { array -> values.forEach(array::put) }
    /**
     * A null array gives length 0 and so an empty list, which means the !! is only reached when
     * the array is non-null; a non-string element makes getString throw JSONException.
     */
    fun strings(value: JSONArray?): List<String> = (0 until (value?.length() ?: 0)).map { value!!.getString(it) }

    /**
     * Stored keys are short names that differ from the property names (inputHashes becomes hashes,
     * methodCount becomes methods), and the reader below must use the same keys.
     */
    @Throws(JSONException::class)
    fun analysis(a: DeviceAnalysisV39) = JSONObject()
        .put("complete", a.complete).put("malicious", a.malicious).put("suspicious", a.suspicious)
        .put("reasons", strings(a.reasons)).put("evidence", strings(a.evidence)).put("limitations", strings(a.limitations))
        .put("hashes", strings(a.inputHashes)).put("inspection", a.inspection).put("methods", a.methodCount).put("parts", a.codeParts)

    /**
     * Every key is read with a get call, so a missing key or a wrong type throws JSONException
     * instead of taking a default.
     */
    @Throws(JSONException::class)
    fun analysis(j: JSONObject) = DeviceAnalysisV39(
        j.getBoolean("complete"), j.getBoolean("malicious"), j.getBoolean("suspicious"),
        strings(j.getJSONArray("reasons")), strings(j.getJSONArray("evidence")), strings(j.getJSONArray("limitations")),
        strings(j.getJSONArray("hashes")), j.getString("inspection"), j.getInt("methods"), j.getInt("parts")
    )

    /**
     * Enums are stored by name, so renaming a HomeFindingKind or HomeFindingTarget constant makes
     * stored findings with the old name fail in valueOf when read.
     */
    @Throws(JSONException::class)
    fun finding(f: HomeScanFinding) = JSONObject()
        .put("id", f.id).put("title", f.title).put("description", f.description).put("kind", f.kind.name)
        .put("target", f.target.name).put("path", f.path).put("package", f.packageName)
        .put("evidence", strings(f.evidence)).put("remediate", f.canRemediate).put("hash", f.verifiedHashV39)
        .put("version", f.packageVersionV39).put("identity", f.packageIdentityV39)

    /**
     * optString returns an empty string for absent keys: path and package turn that into null,
     * while hash and identity keep the empty string. A missing version reads as -1, missing
     * evidence as an empty list, and remediate as false.
     */
    @Throws(JSONException::class)
    fun finding(j: JSONObject) = HomeScanFinding(
        j.getString("id"), j.getString("title"), j.getString("description"), HomeFindingKind.valueOf(j.getString("kind")),
        HomeFindingTarget.valueOf(j.getString("target")), j.optString("path").ifEmpty { null },
        j.optString("package").ifEmpty { null }, strings(j.optJSONArray("evidence")),
        j.optBoolean("remediate"), j.optString("hash"), j.optLong("version", -1), j.optString("identity")
    )

    @Throws(JSONException::class)
    fun stats(s: HomeScanCategoryStats) = JSONObject().put("scanned", s.scanned).put("malicious", s.malicious)
        .put("suspicious", s.suspicious).put("warnings", s.warnings)
    /**
     * Values are passed by position, so their order must match the HomeScanCategoryStats
     * constructor parameters.
     */
    @Throws(JSONException::class)
    fun stats(j: JSONObject) = HomeScanCategoryStats(j.getInt("scanned"), j.getInt("suspicious"), j.getInt("malicious"), j.getInt("warnings"))

    @Throws(JSONException::class)
    fun coverage(c: DeviceCoverageV39) = JSONObject().put("systemApps", c.systemAppsExcluded)
        .put("systemDirs", c.systemDirectoriesExcluded).put("outside", c.filesOutsideScope).put("partial", c.partialItems)
        .put("inaccessible", c.inaccessibleDirectories).put("storage", c.storageAvailable)
        .put("visibility", c.packageVisibilityDeclared).put("reused", c.reusedResults).put("resumed", c.resumed)
        .put("rulesVerified", c.rulesVerified).put("checksComplete", c.deviceChecksComplete)
        .put("filesRequested", c.fileScanRequestedV44).put("pending", c.pendingItemsV45)
        .put("inventoryComplete", c.inventoryCompleteV45).put("stopReason", c.stopReasonV45)

    /**
     * The first nine keys are required, and the later ones are read with opt so that records
     * without them still load. In that case the flags default to true, pending to 0 and stopReason
     * to an empty string.
     */
    @Throws(JSONException::class)
    fun coverage(j: JSONObject) = DeviceCoverageV39(
        j.getInt("systemApps"), j.getInt("systemDirs"), j.getInt("outside"), j.getInt("partial"),
        j.getInt("inaccessible"), j.getBoolean("storage"), j.getBoolean("visibility"), j.getInt("reused"), j.getBoolean("resumed"),
        j.optBoolean("rulesVerified", true), j.optBoolean("checksComplete", true),
        j.optBoolean("filesRequested", true), j.optInt("pending"),
        j.optBoolean("inventoryComplete", true), j.optString("stopReason")
    )

    @Throws(JSONException::class)
    fun result(r: HomeDeepScanResult): JSONObject {
        // Findings and checks are collected into arrays first so they can be nested under the
        // result object.
        val findings = JSONArray(); r.findings.forEach { findings.put(finding(it)) }
        val checks = JSONArray(); r.checksV39.forEach { checks.put(JSONObject().put("id", it.id).put("title", it.title).put("description", it.description).put("attention", it.needsAttention).put("available", it.available).put("action", it.settingsAction)) }
        // The schema is always written as 39, which is the only value the reader accepts; the mode
        // is stored by enum name.
        return JSONObject().put("schema", 39).put("score", r.score).put("duration", r.durationMillis)
            .put("total", r.totalItems).put("scanned", r.scannedItems).put("inaccessible", r.inaccessibleItems)
            .put("apps", stats(r.appStats)).put("files", stats(r.fileStats)).put("apks", stats(r.apkStats))
            .put("documents", stats(r.documentStats)).put("media", stats(r.mediaStats)).put("coverage", coverage(r.coverageV39))
            .put("findings", findings).put("checks", checks)
            .put("scanId", r.scanIdV39).put("time", r.generatedAtV39)
            .put("maliciousTotal", r.maliciousTotalV39).put("suspiciousTotal", r.suspiciousTotalV39).put("warningTotal", r.warningTotalV39)
            .put("mode", r.scanModeV44.name).put("needsRescan", r.needsRescanV46)
            .put("continuationPendingV54", r.continuationPendingV54).put("resolvedIdsV54", strings(r.resolvedIdsV54))
    }

    fun result(j: JSONObject): HomeDeepScanResult {
        // Any other schema number fails here with IllegalArgumentException, and a missing schema
        // key throws JSONException.
        require(j.getInt("schema") == 39)
        val fs = j.getJSONArray("findings"); val cs = j.getJSONArray("checks")
        // When the trailing keys are absent, mode goes through fromStored with an empty string,
        // needsRescan and continuation become false, and resolved ids become an empty set.
        return HomeDeepScanResult(
            j.getInt("score"), j.getLong("duration"), j.getInt("total"), j.getInt("scanned"), j.getInt("inaccessible"),
            stats(j.getJSONObject("apps")), stats(j.getJSONObject("files")), stats(j.getJSONObject("apks")),
            stats(j.getJSONObject("documents")), stats(j.getJSONObject("media")), 0, (0 until fs.length()).map { finding(fs.getJSONObject(it)) }, coverage(j.getJSONObject("coverage")),
            (0 until cs.length()).map {
                val c = cs.getJSONObject(it)
                // Every check field is required, so a missing one throws JSONException.
                DeviceCheckV39(c.getString("id"), c.getString("title"), c.getString("description"), c.getBoolean("attention"), c.getBoolean("available"), c.getString("action"))
            },
            j.getString("scanId"), j.getLong("time"), j.getInt("maliciousTotal"), j.getInt("suspiciousTotal"), j.getInt("warningTotal"),
            HomeScanModeV44.fromStored(j.optString("mode")), j.optBoolean("needsRescan"),
            j.optBoolean("continuationPendingV54"), strings(j.optJSONArray("resolvedIdsV54")).toSet()
        )
    }
}
