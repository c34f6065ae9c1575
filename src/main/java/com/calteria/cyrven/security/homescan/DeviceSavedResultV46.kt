/*
 * Restores a saved scan result from a JSON row for display. read rejects rows whose scanId or
 * stamp differ from the requested ones and parses the rest through DeviceJsonV39. It downgrades a
 * result with previous when it was already flagged or its stamp differs from currentStamp.
 * completed and interrupted build UI state from read and add a rescan notice.
 */
package com.calteria.cyrven.security.homescan

import org.json.JSONObject

internal object DeviceSavedResultV46 {
    fun read(
        row: JSONObject?,
        currentStamp: String,
        scanId: String? = null,
        recordStamp: String? = null
    ): HomeDeepScanResult? {
        if (row == null || (scanId != null && row.optString("scanId") != scanId) ||
            (recordStamp != null && row.optString("stamp") != recordStamp)
        ) {
            return null
        }
        val result = DeviceJsonV39.result(row)
        // Example: a row saved with stamp A and read with currentStamp B comes back through
        // previous, flagged for rescan with every finding non-remediable.
        return if (result.needsRescanV46 || row.optString("stamp") != currentStamp) previous(result) else result
    }

    // Older results are flagged for rescan and can no longer be remediated.
    fun previous(result: HomeDeepScanResult): HomeDeepScanResult =
        result.copy(
            needsRescanV46 = true,
            findings = result.findings.map { it.copy(canRemediate = false) }
        )

    fun completed(row: JSONObject?, stamp: String): HomeDeepScanUiState {
        // A missing or mismatched row yields an empty default state.
        val result = read(row, stamp) ?: return HomeDeepScanUiState()
        return HomeDeepScanUiState(
            result = result,
            scanModeV44 = result.scanModeV44,
            errorMessage = "Önceki tarama sonucu gösteriliyor. Uygulama veya tehdit kuralları güncellendi; yeniden tara.".takeIf { result.needsRescanV46 }
        )
    }

    fun interrupted(state: HomeDeepScanUiState, lastRow: JSONObject?, stamp: String): HomeDeepScanUiState {
        // A live result always wins, and the saved row is only a fallback.
        if (state.result != null) return state
        val last = read(lastRow, stamp) ?: return state
        // The fallback always passes through previous, so it is never remediable, and the notice
        // goes on a new line below any existing error.
        return state.copy(
            result = previous(last),
            errorMessage = listOfNotNull(
                state.errorMessage,
                "Son kaydedilen tarama sonucu gösteriliyor; yeniden tara."
            ).joinToString("\n")
        )
    }
}
