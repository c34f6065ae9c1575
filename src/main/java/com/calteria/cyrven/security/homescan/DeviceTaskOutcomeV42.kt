/*
 * Bundles one device task's analysis with trust and reuse flags, plus an optional key and source
 * file.
 */
package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import java.io.File

internal data class DeviceTaskOutcomeV42(
    val analysis: DeviceAnalysisV39,
    val trusted: Boolean,
    val reused: Boolean,
    val key: String? = null,
    val source: File? = null
)
