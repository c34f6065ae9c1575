/*
 * Returns the cached analysis only if it is reusable, was built from exactly this one hash, and
 * two separately timed hashes of the regular file both equal that hash; any mismatch yields null.
 */
package com.calteria.cyrven.security.apk

import java.io.File

object AntivixCachedFileV42 {
    fun validate(
        file: File,
        hash: String,
        candidate: DeviceAnalysisV39,
        keepGoing: () -> Boolean,
        timings: AntivixScanTimingsV42,
    ): DeviceAnalysisV39? {
        if (!candidate.reusable || candidate.inputHashes != listOf(hash) || !file.isFile) return null
        val first = timings.measure("cache_hash") {
            AntivixDeviceHashV39.hash(file, keepGoing)
        }
        if (first != hash) return null
        AntivixDeviceHashV39.check(keepGoing)
        // A second hash after the first match catches content that changed while the first pass
        // ran.
        val second = timings.measure("source_check") {
            AntivixDeviceHashV39.hash(file, keepGoing)
        }
        return candidate.takeIf { second == hash }
    }
}
