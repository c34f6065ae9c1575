/*
 * On boot completion, restarts the theft guard overlay service when protection was enabled, or
 * turns the setting off when the controller reports protection is not ready; a failed start is
 * ignored.
 */
package com.calteria.cyrven.security.theftguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TheftGuardBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = TheftGuardPreferences(context)
        if (!prefs.isEnabled()) return
        if (!TheftGuardController(context).isProtectionReady()) {
            prefs.setEnabled(false)
            return
        }
        runCatching { TheftGuardOverlayService.start(context) }
    }
}
