/*
 * Pairs a device analysis with a trusted flag.
 */
package com.calteria.cyrven.security.apk

internal data class AntivixQuickOutcomeV44(
    val analysis: DeviceAnalysisV39,
    val trusted: Boolean,
)
