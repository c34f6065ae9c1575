/*
 * Shows a full-screen, screenshot-blocked owner lock over the keyguard only while
 * AntivixDeviceLockStore reports the device locked. The lock is checked at create and at every
 * resume, and the activity finishes once it clears. It hosts TheftGuardAlarmScreenView and wires
 * its three recovery actions. Owner recovery shows the overlay guard and closes this activity,
 * while password and voice recovery open TheftGuardRecoveryActivity with false or true. Back is
 * swallowed on both the gesture API and the legacy callback.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockStore
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth

class AntivixOwnerLockActivity : Activity() {
    /**
     * This stays null when onCreate returns early for an unlocked device.
     */
    private var screen: TheftGuardAlarmScreenView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AntivixDeviceLockStore(this).isLocked()) {
            finish()
            return
        }

        // FLAG_SECURE blocks screenshots and recents thumbnails, and FLAG_FULLSCREEN hides the
        // status bar.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        // These window calls exist only from API 27, so older devices skip showing over the
        // keyguard and turning the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        screen = TheftGuardAlarmScreenView(this).apply {
            onOwnerRecovery = {
                TheftGuardOverlayService.showGuardNow(this@AntivixOwnerLockActivity)
                finish()
            }
            onPasswordRecovery = {
                TheftGuardRecoveryActivity.launch(this@AntivixOwnerLockActivity, false)
            }
            onVoiceRecovery = {
                TheftGuardRecoveryActivity.launch(this@AntivixOwnerLockActivity, true)
            }
        }
        setContentView(screen)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up, this empty callback consumes the back gesture, and onBackPressed
            // covers older versions.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { }
        }
    }

    override fun onResume() {
        super.onResume()
        // The lock may have been cleared while another screen, such as recovery, was in front. The
        // recovery options are also re-read here, so changes show on return.
        if (!AntivixDeviceLockStore(this).isLocked()) {
            finish()
            return
        }
        val recovery = TheftGuardRecoveryAuth(this)
        screen?.configureRecovery(recovery.manualEnabled(), recovery.voiceEnabled())
    }

    @Deprecated("Back is intentionally inert.")
    override fun onBackPressed() = Unit
}
