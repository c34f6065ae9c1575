/*
 * Decides on each call, with no caching, whether lock settings may change. It reads the keyguard
 * state, theft-guard preferences, a new device lock store and two in-memory flags. A missing
 * KeyguardManager or any thrown exception yields false.
 */
package com.calteria.cyrven.security.theftguard

import android.app.KeyguardManager
import android.content.Context
import com.calteria.cyrven.security.faceguard.FaceGuardRecoverySession

/**
 * Ayarlar yalnızca cihaz kilitsizken ve alarm, sahip kilidi ya da yüz doğrulaması etkin değilken değiştirilebilir.
 */
internal object AntivixUnlockedSettingsV38 {

    fun allowed(
        context: Context,
    ): Boolean = runCatching {

        val app = context.applicationContext

        val keyguard = app.getSystemService(KeyguardManager::class.java)
            ?: return false

        if (
            keyguard.isDeviceLocked ||
            keyguard.isKeyguardLocked
        ) {
            return false
        }

        // Every condition must be clear. The && chain stops at the first one that blocks.
        !TheftGuardPreferences(app).isAlarmActive() &&
                !AntivixDeviceLockStore(app).isLocked() &&
                !FaceGuardRecoverySession.active &&
                !AntivixDeviceLockRuntime.faceBusy

    }.getOrDefault(false)

}
