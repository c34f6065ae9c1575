/*
 * Runs removeAndRecord on the IO dispatcher and turns its (removed, saved) pair into a Turkish
 * status text in message. Afterward it clears the pending id, package and scan and resets working.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun runUninstall(
    context: Context,
    pkg: String,
    scanId: String,
    id: String,
    message: MutableState<String?>,
    pendingId: MutableState<String?>,
    pendingPackage: MutableState<String?>,
    pendingScan: MutableState<String?>,
    working: MutableState<Boolean>
) {
    try {
        // Runs to completion even if the calling coroutine is cancelled
        val (removed, saved) = withContext(NonCancellable + Dispatchers.IO) {
            removeAndRecord(context, pkg, scanId, id)
        }
        // Three outcomes: removal verified and saved, removed but not saved (asks for a rescan),
        // or still installed.
        message.value = if (removed) {
            if (saved) "Uygulamanın kaldırıldığı doğrulandı. Sonuç güncellendi." else "Uygulama kaldırıldı; sonuç kaydı güncellenemedi. Yeniden tara."
        } else {
            "Uygulama hâlâ yüklü. Kaldırma iptal edildi veya tamamlanamadı; bulgu listede kaldı."
        }
    } catch (_: Exception) {
        // Any exception from the check or recording lands here, and the finding stays listed.
        message.value = "Kaldırma sonucu doğrulanamadı; bulgu listede kaldı."
    } finally {
        // Runs in finally, so the pending state resets on every path.
        pendingId.value = null
        pendingPackage.value = null
        pendingScan.value = null
        working.value = false
    }
}
