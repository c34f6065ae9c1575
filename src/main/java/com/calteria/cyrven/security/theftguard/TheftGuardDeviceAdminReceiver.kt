package com.calteria.cyrven.security.theftguard

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.UserHandle

/**
 * Device admin with the watch-login policy: a failed unlock on the system lock screen raises the
 * theft guard alarm while protection is on.
 */
class TheftGuardDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onPasswordFailed(context: Context, intent: Intent, user: UserHandle) {
        if (!TheftGuardPreferences(context).isEnabled()) return
        // The threat is saved before the service is told; if the system refuses the service start,
        // the alarm stays recorded and shows when the guard service next starts.
        runCatching { TheftGuardController(context).triggerAlarm("Kilit ekranında başarısız kilit açma denemesi algılandı.") }
    }
}
