/*
 * Converts the records MovementStoreV35 keeps (apps, incidents, traffic windows, daily coverage
 * and the app catalog) to and from org.json objects. Each type has one writer and one reader that
 * use the same key names. Readers use the get-style accessors, so a missing or mistyped key throws
 * JSONException. Enum names go through valueOf, which throws IllegalArgumentException instead. App
 * objects are nested inside incidents and windows, and the catalog is one array of the same app
 * objects.
 */
package com.calteria.cyrven.security.behavior

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON forms of the records MovementStoreV35 keeps. Enums are stored by constant name, so a
 * renamed constant makes valueOf throw on records already stored.
 */
object MovementJsonV35 {
    /**
     * Sets are written in their iteration order and read back as lists. Each caller converts back
     * to a set where the model needs one.
     */
    private fun strings(values: Collection<String>): JSONArray = JSONArray().also { array -> values.forEach(array::put) }
    private fun strings(value: JSONArray): List<String> = (0 until value.length()).map { value.getString(it) }

    /**
     * Writes every app field, with the three permission collections as JSON arrays.
     */
    @Throws(JSONException::class)
    fun app(a: MovementAppV35): JSONObject = JSONObject()
        .put("identity", a.identity).put("package", a.packageName).put("name", a.name).put("uid", a.uid)
        .put("version", a.version).put("requested", strings(a.requested)).put("granted", strings(a.granted))
        .put("groupNames", strings(a.groupNames))

    /**
     * Arguments are read positionally in the constructor's order. requested and granted come back
     * as sets, while groupNames stays an ordered list.
     */
    @Throws(JSONException::class)
    fun app(j: JSONObject) = MovementAppV35(
        j.getString("identity"), j.getString("package"), j.getString("name"), j.getInt("uid"), j.getLong("version"),
        strings(j.getJSONArray("requested")).toSet(), strings(j.getJSONArray("granted")).toSet(),
        strings(j.getJSONArray("groupNames"))
    )

    /**
     * org.json's put with a null value leaves the key out, and optJSONObject reads that absent key
     * back as a null app.
     */
    @Throws(JSONException::class)
    fun incident(i: MovementIncidentV35): JSONObject = JSONObject()
        .put("id", i.id).put("app", i.app?.let(::app)).put("appName", i.appName).put("kind", i.kind.name)
        .put("tone", i.tone.name).put("first", i.first).put("last", i.last).put("title", i.title)
        .put("explanation", i.explanation).put("evidence", strings(i.evidence)).put("address", i.address)
        .put("source", i.source).put("listed", i.listed).put("count", i.count).put("reviewed", i.reviewed)
        .put("notificationAt", i.notificationAt).put("actual", i.actual).put("usual", i.usual)
        .put("previous", i.previous).put("grantedPermissions", strings(i.grantedPermissions))
        .put("policyVersion", i.policyVersion)

    /**
     * A missing app means the traffic could not be attributed; every other key is required.
     */
    @Throws(JSONException::class)
    fun incident(j: JSONObject) = MovementIncidentV35(
        j.getString("id"), j.optJSONObject("app")?.let(::app), j.getString("appName"),
        MovementKindV35.valueOf(j.getString("kind")), MovementToneV35.valueOf(j.getString("tone")),
        j.getLong("first"), j.getLong("last"), j.getString("title"), j.getString("explanation"),
        strings(j.getJSONArray("evidence")), j.getString("address"), j.getString("source"), j.getString("listed"),
        j.getLong("count"), j.getBoolean("reviewed"), j.getLong("notificationAt"), j.getLong("actual"),
        j.getLong("usual"), j.getLong("previous"), strings(j.getJSONArray("grantedPermissions")).toSet(),
        j.getInt("policyVersion")
    )

    /**
     * Windows always carry an app, written in full, and visibility is stored by its constant name.
     */
    @Throws(JSONException::class)
    fun window(w: MovementWindowV35): JSONObject = JSONObject()
        .put("id", w.id).put("app", app(w.app)).put("start", w.start).put("end", w.end).put("day", w.day)
        .put("transport", w.transport).put("visibility", w.visibility.name).put("upload", w.upload)
        .put("download", w.download).put("connections", w.connections).put("hosts", strings(w.hosts))
        .put("coveredMs", w.coveredMs).put("coverageVersion", w.coverageVersion)

    /**
     * Unlike in incidents, app is required here, and getJSONObject throws if it is missing.
     */
    @Throws(JSONException::class)
    fun window(j: JSONObject) = MovementWindowV35(
        j.getString("id"), app(j.getJSONObject("app")), j.getLong("start"), j.getLong("end"), j.getString("day"),
        j.getString("transport"), VisibilityV35.valueOf(j.getString("visibility")), j.getLong("upload"),
        j.getLong("download"), j.getLong("connections"), strings(j.getJSONArray("hosts")).toSet(),
        j.getLong("coveredMs"), j.getInt("coverageVersion")
    )

    /**
     * One day's coverage: the app identities become an array, and the unknownUpload and
     * unknownDownload counters are written as numbers.
     */
    @Throws(JSONException::class)
    fun coverage(c: MovementCoverageV35): JSONObject = JSONObject()
        .put("day", c.day).put("milliseconds", c.milliseconds).put("apps", strings(c.apps))
        .put("unknownUpload", c.unknownUpload).put("unknownDownload", c.unknownDownload)

    /**
     * apps is read back as a set, so duplicate entries in stored JSON collapse into one.
     */
    @Throws(JSONException::class)
    fun coverage(j: JSONObject) = MovementCoverageV35(
        j.getString("day"), j.getLong("milliseconds"), strings(j.getJSONArray("apps")).toSet(),
        j.getLong("unknownUpload"), j.getLong("unknownDownload")
    )

    /**
     * The whole list is wrapped in a single object under apps, using the same app form as
     * incidents and windows.
     */
    @Throws(JSONException::class)
    fun catalog(apps: List<MovementAppV35>): JSONObject =
        JSONObject().put("apps", JSONArray().also { array -> apps.forEach { array.put(app(it)) } })

    /**
     * One bad element makes the whole catalog read throw, and no partial list is returned.
     */
    @Throws(JSONException::class)
    fun catalog(j: JSONObject): List<MovementAppV35> =
        j.getJSONArray("apps").let { array -> (0 until array.length()).map { app(array.getJSONObject(it)) } }
}
