/*
 * Runs the settings screen where an authorized user saves a 4–12 digit lock code and switches on a
 * local voice-listening service that can lock the device. onCreate and onResume both check
 * AntivixUnlockedSettingsV38.allowed and close the screen if it fails.
 * AntivixDeviceLockSettingsDesignV37 owns the views and calls back into this activity for the
 * toggle, save, start and close actions. Enabling listening passes a chain of prerequisite checks,
 * sometimes with a microphone permission round trip, before it starts the overlay and foreground
 * services. Code saves run on a worker thread, and a one-second poll keeps the toggle, buttons and
 * status text in step with the store and runtime.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockRuntime
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockStore
import com.calteria.cyrven.security.theftguard.AntivixUnlockedSettingsV38
import com.calteria.cyrven.security.theftguard.AntivixVoiceLockService
import com.calteria.cyrven.security.theftguard.TheftGuardController
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import com.calteria.cyrven.security.theftguard.TheftGuardPreferences
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth
import java.util.concurrent.Executors

class AntivixDeviceLockSettingsActivity : Activity() {
    private lateinit var auth: TheftGuardRecoveryAuth; private lateinit var store: AntivixDeviceLockStore
    /**
     * The single-thread worker runs saves one at a time, off the UI thread. The main handler
     * brings their results and the polling loop back onto the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor(); private val main = Handler(Looper.getMainLooper())
    private lateinit var column: LinearLayout; private lateinit var status: TextView; private var startButton: Button? = null; private var toggle: Switch? = null
    private var saveButton: Button? = null
    /**
     * updating is true only while resetToggle sets the switch from code, so the toggle callback
     * ignores that change. busy is true while a save is running. lastStatus holds the last
     * computed message so an unchanged message is not written again.
     */
    private var updating = false; private var busy = false; private var ownerCheckPending = false; private var authorized = false; private var lastStatus = ""; private var presentationV37: AntivixDeviceLockSettingsDesignV37? = null
    private val ink = Color.rgb(9, 12, 16); private val card = Color.rgb(19, 25, 31); private val paper = Color.rgb(240, 244, 245); private val muted = Color.rgb(153, 166, 176); private val mint = Color.rgb(144, 225, 192)
    // Polls the listening state once per second while the screen is visible.
    private val refresh = object : Runnable { override fun run() { if (!isFinishing && authorized) { refreshStatus(); main.postDelayed(this, 1_000) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); auth = TheftGuardRecoveryAuth(this); store = AntivixDeviceLockStore(this)
        // FLAG_SECURE keeps the screen out of screenshots and recent-app thumbnails. Authorization
        // is checked before build(), so an unauthorized launch never creates any views.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); window.statusBarColor = ink; window.navigationBarColor = ink
        authorized = AntivixUnlockedSettingsV38.allowed(this); if (!authorized) { finish(); return }
        build()
    }

    @Deprecated("Activity result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data) }

    private fun build() {
        // Disposes any earlier presentation so two live presentations never exist at once.
        presentationV37?.dispose()
        // Turning the switch off stops the voice service. It stops the shared overlay only when
        // the main theft guard is off and the device is not locked.
        val presentation = AntivixDeviceLockSettingsDesignV37(this, authorized, store.hasCode(), store.enabled(),
            { enabled -> if (!updating && !busy && authorized) if (enabled) enableListening() else { store.setEnabled(false); stopService(Intent(this, AntivixVoiceLockService::class.java)); if (!TheftGuardPreferences(this).isEnabled() && !store.isLocked()) TheftGuardOverlayService.stop(this); refreshStatus() } },
            { firstField, secondField ->
                if (authorized && !busy) {
                val code = firstField.text.toString(); val repeat = secondField.text.toString()
                // For example, "0123" with a matching repeat passes. "123" fails the length check,
                // "12a4" fails the digit check, and "1234" against "1235" fails the match.
                when { code.length !in 4..12 || !code.all { it in '0'..'9' } -> status.text = "Kod 4–12 rakamdan oluşmalı."; code != repeat -> status.text = "Kodlar eşleşmiyor."
                    else -> { busy = true; saveButton?.isEnabled = false; toggle?.isEnabled = false; firstField.text.clear(); secondField.text.clear()
                        // runCatching turns any exception from the store into saved = false.
                        worker.execute { val saved = runCatching { store.saveCodeFromUnlockedSettings(code) }.isSuccess
                            // The isFinishing check avoids changing a closing screen. The toggle
                            // is not re-enabled here because refreshStatus recomputes its state.
                            main.post { if (!isFinishing) { busy = false; saveButton?.isEnabled = true; refreshStatus(); status.text = if (saved) "Kilitleme kodu kaydedildi. Dinlemeyi açabilirsiniz." else "Kod kaydedilemedi." } } } } } }
                }, { if (authorized && !busy) enableListening() }, { finish() }).also { presentationV37 = it }
        // These references are kept so resetToggle and refreshStatus can update the views later
        // without going through the presentation.
        column = presentation.column; status = presentation.status; toggle = presentation.toggle; saveButton = presentation.saveButton; startButton = presentation.startButton
        setContentView(presentation.root)
        presentation.root.requestApplyInsets()
        presentation.render(authorized, busy, store.hasCode(), store.enabled(), AntivixDeviceLockRuntime.running); if (authorized) refreshStatus()
    }

    private fun enableListening() {
        if (!authorized) return
        val theftGuard = TheftGuardController(this)
        // Each failed check shows its reason and calls resetToggle, so the switch falls back to
        // the stored state instead of staying on.
        if (!store.hasCode()) { status.text = "Önce bir kilitleme kodu kaydedin."; resetToggle(); return }
        if (!auth.hasPassword()) { status.text = "Fiziksel Koruma'da mevcut açma şifrenizi ayarlayın; burada ikinci açma şifresi oluşturulmaz."; resetToggle(); return }
        if (!theftGuard.hasFaceGuardTemplate() || !theftGuard.isDeviceAdminActive() || !Settings.canDrawOverlays(this)) { status.text = "Fiziksel Koruma bölümündeki yüz kaydı, cihaz yöneticisi ve ekran izinlerini tamamlayın."; resetToggle(); return }
        if (!TheftGuardRecoveryAuth.voiceAvailable(this)) { status.text = "Bu cihazda yerel ses tanıma yok. Android 12+ ve Türkçe yerel model gerekiyor."; resetToggle(); return }
        // On API 33+ the notification permission is requested too, but only RECORD_AUDIO decides
        // the result. The toggle is not reset here because onRequestPermissionsResult calls this
        // method again.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS) else arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE); return }
        try {
            // The enabled flag is set before the services start, so the catch block can roll it
            // back.
            store.setEnabled(true); TheftGuardOverlayService.start(this); startForegroundService(Intent(this, AntivixVoiceLockService::class.java))
            // This text replaces the message refreshStatus just wrote. Because lastStatus still
            // holds that message, later polls keep "starting" on screen until the computed message
            // changes.
            refreshStatus(); status.text = "Yerel dinleme başlatılıyor…"
        } catch (e: Exception) { store.setEnabled(false); resetToggle(); status.text = "Dinleme başlatılamadı. İzinleri kontrol edip yeniden deneyin." }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission is checked again directly rather than read from grantResults.
        if (requestCode == MICROPHONE) if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) enableListening() else { resetToggle(); status.text = "Mikrofon izni verilmedi. Dinleme kapalı." }
    }

    private fun resetToggle() { updating = true; toggle?.isChecked = store.enabled(); updating = false }
    private fun refreshStatus() {
        // The start button stays disabled while the runtime is already running. Both controls also
        // need a saved code and no save in progress.
        resetToggle(); toggle?.isEnabled = authorized && store.hasCode() && !busy; startButton?.isEnabled = authorized && store.hasCode() && !AntivixDeviceLockRuntime.running && !busy
        // Messages are chosen in priority order: live runtime status first, then enabled but
        // stopped, then no code, then the last stored error or the default text.
        val message = when { AntivixDeviceLockRuntime.running -> AntivixDeviceLockRuntime.status; store.enabled() -> "Dinleme durmuş. Yeniden başlatabilirsiniz."; !store.hasCode() -> "Kilitleme kodu henüz oluşturulmadı."; else -> store.lastError() ?: "Dinleme kapalı. Kilitleme kodunuz kayıtlı." }
        if (message != lastStatus) { status.text = message; lastStatus = message }
        presentationV37?.render(authorized, busy, store.hasCode(), store.enabled(), AntivixDeviceLockRuntime.running)
    }
    /**
     * Authorization is checked again on every resume. removeCallbacks before post keeps only one
     * polling loop running.
     */
    override fun onResume() { super.onResume(); authorized = AntivixUnlockedSettingsV38.allowed(this); if (!authorized) { finish(); return }; main.removeCallbacks(refresh); if (authorized) main.post(refresh); presentationV37?.resume() }
    override fun onPause() { presentationV37?.pause(); main.removeCallbacks(refresh); super.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState) }
    /**
     * shutdownNow interrupts a save that is still running. Results that were already posted are
     * cleared by removeCallbacksAndMessages.
     */
    override fun onDestroy() { presentationV37?.dispose(); main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy() }

    /**
     * This helper and field and button each add their view to column, so they must run only after
     * build has set column.
     */
    private fun label(text: String, size: Float, color: Int, bold: Boolean = false, top: Int = 0) = TextView(this).apply { this.text = text; textSize = size; setTextColor(color); includeFontPadding = false; setLineSpacing(dp(3).toFloat(), 1f); typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL) }.also { column.addView(it, row(top)) }
    /**
     * Digits are masked as a password and autofill is turned off for the code fields.
     */
    private fun field(hint: String) = EditText(this).apply { this.hint = hint; setTextColor(paper); setHintTextColor(muted); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); setPadding(dp(16), dp(12), dp(16), dp(12)); minimumHeight = dp(56); background = GradientDrawable().apply { setColor(card); cornerRadius = dp(14).toFloat(); setStroke(dp(1), Color.rgb(40,49,57)) } }.also { column.addView(it, row(12)) }
    private fun button(text: String, primary: Boolean, action: () -> Unit) = Button(this).apply { this.text = text; textSize = 13f; isAllCaps = false; setTextColor(if (primary) ink else paper); minimumHeight = dp(54); background = GradientDrawable().apply { setColor(if (primary) mint else card); cornerRadius = dp(14).toFloat(); if (!primary) setStroke(dp(1), Color.rgb(40,49,57)) }; setOnClickListener { action() } }.also { column.addView(it, row(14)) }
    private fun row(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
    /**
     * Values are rounded to the nearest pixel. For example, 14 dp at density 2.75 gives 38.5 + 0.5
     * = 39 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * MICROPHONE is the request code that onRequestPermissionsResult matches.
     */
    companion object { private const val OWNER_CHECK = 2_220; private const val MICROPHONE = 2_221 }
}
