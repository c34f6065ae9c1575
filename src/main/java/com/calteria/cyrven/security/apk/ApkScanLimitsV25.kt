/*
 * Holds the caps that bound APK analysis and rejects invalid values when constructed. Most caps
 * default to unbounded (MAX_VALUE) or null, and nesting depth defaults to 3. Call-graph memory
 * defaults to a sixteenth of the maximum heap, clamped to 256 KiB–16 MiB. For example, a 512 MiB
 * heap gives 32 MiB, which is clamped to 16 MiB.
 */
package com.calteria.cyrven.security.apk

/**
 * Scan limits for APK analysis.
 *
 * The V45 device-deep limits are disabled by default.
 */
data class ApkScanLimitsV25(
    val maxApkBytes: Long = Long.MAX_VALUE,
    val maxCodeBytes: Int? = null,
    val maxExpandedBytes: Long = Long.MAX_VALUE,
    val maxEntries: Int = Int.MAX_VALUE,
    val maxNestedDepth: Int = 3,
    val maxMethods: Int? = null,
    val callGraphMemoryBytes: Long = (Runtime.getRuntime().maxMemory() / 16).coerceIn(
        256L * 1024L,
        16L * 1024L * 1024L,
    ),
    val maxInstructions: Long? = null,
    val deviceDeepV45: Boolean = false,
    val maxWorkMillisV45: Long? = null,
    val maxEdgesV45: Long? = null,
    val maxNamesV45: Int? = null,
    val maxMethodUnitsV45: Int? = null,
    val maxNameBytesV45: Long? = null,
) {
    init {
        // Each require throws IllegalArgumentException on failure; nullable caps may stay null,
        // but any value given must be positive.
        require(maxApkBytes > 0 && (maxCodeBytes == null || maxCodeBytes > 0) && maxExpandedBytes > 0)
        // Depth 0 is accepted, while 9 or more fails.
        require(maxEntries > 0 && maxNestedDepth in 0..8 && (maxMethods == null || maxMethods > 0))
        require(callGraphMemoryBytes > 0 && (maxInstructions == null || maxInstructions > 0))
        // The V45 caps follow the same null-or-positive rule, whatever deviceDeepV45 is set to.
        require(maxWorkMillisV45 == null || maxWorkMillisV45 > 0)
        require(maxEdgesV45 == null || maxEdgesV45 > 0)
        require(maxNamesV45 == null || maxNamesV45 > 0)
        require(maxMethodUnitsV45 == null || maxMethodUnitsV45 > 0)
        require(maxNameBytesV45 == null || maxNameBytesV45 > 0)
    }
}
