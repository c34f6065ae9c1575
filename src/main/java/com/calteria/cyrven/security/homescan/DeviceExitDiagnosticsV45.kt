/*
 * Rebuilds the home scan UI state from a checkpoint JSON after a scan stopped early. restore
 * matches the checkpoint's scanId against the saved journal and result in DeviceStoreV39. It asks
 * exitReason for an Android exit record only when the checkpoint holds no reason. exitReason turns
 * that record into a user message and passes it to storeExitV45, which saves the record's codes
 * and memory sizes under state/exit_v45.
 */
package com.calteria.cyrven.security.homescan

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import org.json.JSONObject

object DeviceExitDiagnosticsV45 {
    fun restore(context: Context, store: DeviceStoreV39, checkpoint: JSONObject): HomeDeepScanUiState {
        val mode = HomeScanModeV44.fromStored(checkpoint.optString("mode"))
        val appContext = context.applicationContext
        AntivixDeviceRulesV39.load(appContext)
        val pkg = DevicePackageIdentityV39.stamp(context)
        val id = checkpoint.optString("scanId")
        // The journal is dropped unless its scanId equals the checkpoint's, so a journal from
        // another scan cannot label this one.
        val journal = store.get("state", "journal_v45")?.takeIf { it.optString("scanId") == id }
        val stored = checkpoint.optString("reason")
        val reason = stored.ifBlank { exitReason(context, checkpoint) }
        val active = journal?.optJSONArray("active")?.optJSONObject(0)
        // The first active entry wins, and last_item and last_stage are read only when there is no
        // active entry.
        val item = active?.optString("item") ?: journal?.optString("last_item").orEmpty()
        val stage = active?.optString("stage") ?: journal?.optString("last_stage").orEmpty()
        val state = if (item.isBlank()) "" else "\nSon öğe: $item • $stage"
        // A restored result is forced to count as incomplete by clearing deviceChecksComplete and
        // setting the stop reason. A failed read leaves result null and switches the label.
        val restored = DeviceSavedResultV46.read(store.get("state", "active_result_v45"), pkg, id, checkpoint.optString("stamp"))?.let { result -> result.copy(coverageV39 = result.coverageV39.copy(deviceChecksComplete = false, stopReasonV45 = reason)) }
        val label = if (restored != null) "Kaydedilen sonuçlar korundu. Yeniden tarayabilirsin." else "Kayıtlı sonuç açılamadı. Yeniden tarayabilirsin."
        return HomeDeepScanUiState(errorMessage = reason + state + "\n" + label, result = restored, scanModeV44 = mode)
    }

    private fun exitReason(context: Context, checkpoint: JSONObject): String {
        // Exit records need API 30, where getHistoricalProcessExitReasons became available.
        if (Build.VERSION.SDK_INT < 30) return "Tarama yarım kaldı; kapanma nedeni bu Android sürümünde alınamıyor."
        return runCatching {
            val pid = checkpoint.optInt("pid")
            if (pid <= 0) return@runCatching "Tarama yarım kaldı; kapanma nedeni kaydedilemedi."
            val data = context.getSystemService(ActivityManager::class.java)?.getHistoricalProcessExitReasons(context.packageName, pid, 8).orEmpty()
            val start = checkpoint.optLong("started")
            // A missing started field reads as 0, so any returned record for that pid matches.
            // Otherwise, records stamped before the scan start are skipped.
            val row = data.firstOrNull { it.timestamp >= start }
            val value = when (row?.reason) {
                ApplicationExitInfo.REASON_LOW_MEMORY -> "Android, bellek baskısı nedeniyle uygulamayı kapatmış."
                ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "Android kaydına göre uygulama çökmüş."
                ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED -> "Android kaydına göre uygulama kullanıcı işlemiyle durdurulmuş."
                ApplicationExitInfo.REASON_ANR -> "Android kaydına göre uygulama yanıt vermediği için kapanmış."
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "Android kaydına göre uygulama kaynak kullanımı nedeniyle durdurulmuş."
                else -> "Tarama yarım kaldı; kesin kapanma nedeni alınamadı."
            }
            // Only a matched record is saved. An exception during the lookup gives the generic
            // fallback message instead.
            row?.let { storeExitV45(context, checkpoint, it) }
            value
        }.getOrDefault("Tarama yarım kaldı; kapanma nedeni alınamadı.")
    }
    private fun storeExitV45(context: Context, checkpoint: JSONObject, row: ApplicationExitInfo) = runCatching {
        DeviceStoreV39(context).use { it.put("state", "exit_v45", JSONObject().put("scanId", checkpoint.optString("scanId")).put("reason_code", row.reason).put("status", row.status).put("time", row.timestamp).put("pss_kb", row.pss).put("rss_kb", row.rss)) }
    }
}
