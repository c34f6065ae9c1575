/*
 * Lets a scan reuse an earlier analysis of a file by keeping a hint keyed on the file path and
 * kind. Each hint records a stamp and a content hash. lookup trusts a hint only if its stamp
 * matches, its hash is 64 lowercase hex characters, and the cached analysis is reusable with
 * exactly that hash as input. AntivixCachedFileV42.validate then makes the final check against the
 * file. remember writes hints only for reusable analyses with a single input hash.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.AntivixCachedFileV42
import com.calteria.cyrven.security.apk.AntivixDeviceHashV39
import com.calteria.cyrven.security.apk.AntivixScanTimingsV42
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import java.io.File
import org.json.JSONException
import org.json.JSONObject

object AntivixFileCacheV42 {
    private const val TYPE = "file_hint_v42"; private val validHash = Regex("[0-9a-f]{64}")
    private fun id(file: File, kind: String) = AntivixDevicePolicyV39.digest("${file.path}|$kind")
    fun lookup(store: DeviceStoreV39, file: File, kind: String, stamp: String, keepGoing: () -> Boolean, timings: AntivixScanTimingsV42): DeviceAnalysisV39? {
        // Checked before the store is read so a cancelled scan stops before any lookup work.
        AntivixDeviceHashV39.check(keepGoing)
        val hint = runCatching { store.get(TYPE, id(file, kind)) }.getOrNull() ?: return null
        if (hint.optString("stamp") != stamp) return null; val hash = hint.optString("hash"); if (!validHash.matches(hash)) return null
        // The empty identity fields plus the single hash make the key depend only on stamp, kind
        // and content.
        val key = DevicePackageIdentityV39.cacheKey(stamp, "", "", "", kind, listOf(hash))
        val cached = store.cached(key)?.takeIf { it.reusable && it.inputHashes == listOf(hash) } ?: return null
        return AntivixCachedFileV42.validate(file, hash, cached, keepGoing, timings)
    }
    @Throws(JSONException::class)
    fun remember(store: DeviceStoreV39, file: File, kind: String, stamp: String, analysis: DeviceAnalysisV39) { if (!analysis.reusable || analysis.inputHashes.size != 1) return; store.put(TYPE, id(file, kind), JSONObject().put("stamp", stamp).put("hash", analysis.inputHashes.single())) }
}
