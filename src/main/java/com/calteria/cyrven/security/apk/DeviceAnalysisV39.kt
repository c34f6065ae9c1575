/*
 * Holds the outcome of analysing one input: verdict flags, reasons, evidence and limitations, plus
 * how the input was inspected.
 */
package com.calteria.cyrven.security.apk

data class DeviceAnalysisV39(
    val complete: Boolean,
    val malicious: Boolean = false,
    val suspicious: Boolean = false,
    val reasons: List<String> = emptyList(),
    val evidence: List<String> = emptyList(),
    val limitations: List<String> = emptyList(),
    val inputHashes: List<String> = emptyList(),
    val inspection: String = "STATIC",
    val methodCount: Int = 0,
    val codeParts: Int = 0
) {
    /**
     * Quick-signature results are never reusable; other results are reusable when complete,
     * malicious, or produced by one of the listed inspections.
     */
    val reusable: Boolean
        get() = inspection != "QUICK_SIGNATURES_V44" && (
            complete || malicious ||
                inspection in setOf("HASH_ONLY", "PDF_STRUCTURE", "NATIVE_STRUCTURE", "CODE_STRUCTURE", "SCRIPT")
            )
}
