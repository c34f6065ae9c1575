/*
 * Shows the owner check that lifts the theft-guard protection, either by typing a numeric password
 * or by saying "Antivix" followed by its digits, and a settings screen where that password and the
 * two unlock options are set. onCreate picks one of three modes from the launching intent and
 * builds a single scrolling column whose widgets are appended in call order by the label, pinField
 * and button helpers. Password checks and saves run on a one-thread worker, and results come back
 * through runOnUiThread. A successful check is passed to TheftGuardOverlayService through send,
 * and the screen then polls until the guard, face session and device lock have all cleared. In the
 * unlock modes, the token from launch is re-validated on every step, and the lifecycle callbacks
 * report when the screen is shown or closed.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.calteria.cyrven.security.faceguard.FaceGuardRecoverySession
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockStore
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import com.calteria.cyrven.security.theftguard.TheftGuardPreferences
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth
import com.calteria.cyrven.security.theftguard.TheftGuardVoicePhrase
import java.util.concurrent.Executors

/**
 * The busy, listening and acceptingSpeech flags are only read and written on the main thread, and
 * they gate every entry point so that no second check or recognizer starts while one is running.
 */
class TheftGuardRecoveryActivity : Activity() {

    /**
     * Created in onCreate before anything else, so the lifecycle methods check
     * ::auth.isInitialized in case onCreate finished early.
     */
    private lateinit var auth: TheftGuardRecoveryAuth
    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    private lateinit var action: Button
    /**
     * A single thread, so a password save or a batch of candidate checks never overlaps another.
     * onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var busy = false
    private var recognizer: SpeechRecognizer? = null
    /**
     * Holds the callback from askMicrophone until request 1901 returns. It is cleared before being
     * invoked, so each request runs it at most once.
     */
    private var permissionResult: (() -> Unit)? = null
    private var mode = MODE_MANUAL
    /**
     * The launch token. Every unlock step re-checks it with validUi and sends it to the service,
     * so an expired token stops the flow.
     */
    private var uiToken = ""
    private var listening = false
    /**
     * Set together with listening when a recognizer starts, and cleared by stopVoice. Recognizer
     * callbacks test it so late events from a cancelled recognizer cannot overwrite the status
     * text.
     */
    private var acceptingSpeech = false
    /**
     * Set just before a successful finish, so onStop does not report the screen as closed.
     */
    private var unlocking = false
    /**
     * True only after the settings ticket was accepted. onSaveInstanceState relies on it to issue
     * a ticket for the recreated screen.
     */
    private var settingsAuthorized = false
    /**
     * Posted for 15 s by startVoice and removed by stopVoice. If nothing was recognized by then,
     * it stops listening and tells the user.
     */
    private val voiceTimeout = Runnable {
        stopVoice()
        if (::status.isInitialized) status.text = "Dinleme sona erdi. Yeniden deneyebilirsiniz."
    }

    private val ink = Color.rgb(7, 11, 17)
    private val paper = Color.rgb(237, 241, 246)
    private val muted = Color.rgb(147, 159, 175)
    private val border = Color.rgb(46, 57, 72)
    private val field = Color.rgb(15, 22, 32)
    private val red = Color.rgb(255, 76, 82)

    /**
     * Validates the mode and token before any window flags or views are set up, so a rejected
     * launch finishes without showing anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = TheftGuardRecoveryAuth(this)
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_MANUAL
        uiToken = intent.getStringExtra(TheftGuardRecoveryAuth.EXTRA_TOKEN).orEmpty()
        if (mode == MODE_SETTINGS) {
            // After recreation, the ticket saved by onSaveInstanceState is tried instead of the
            // launch token.
            val candidate = savedInstanceState?.getString(STATE_SETTINGS_TICKET) ?: uiToken
            settingsAuthorized = auth.consumeSettingsAuthorization(candidate)
            if (!settingsAuthorized) {
                finish()
                return
            }
        } else if (mode != MODE_MANUAL && mode != MODE_VOICE || !auth.validUi(uiToken)) {
            finish(); return
        }

        // FLAG_SECURE keeps the PIN screen out of screenshots and non-secure displays, and
        // KEEP_SCREEN_ON stops it from dimming mid-entry.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Only the unlock modes appear over the lock screen and wake the display. The settings
        // screen stays behind the normal keyguard.
        if (Build.VERSION.SDK_INT >= 27 && mode != MODE_SETTINGS) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.statusBarColor = ink
        window.navigationBarColor = ink

        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(26), dp(32), dp(26), dp(30))
            setBackgroundColor(ink)
        }
        setContentView(
            ScrollView(this).apply {
                isFillViewport = true
                addView(column)
                setBackgroundColor(ink)
            }
        )

        // The helpers append to column in call order, so the order of these calls is the on-screen
        // order. status must exist before buildSettings or buildUnlock writes to it.
        label("ANTIVIX", 17f, paper, true).letterSpacing = 0.16f
        label(
            if (mode == MODE_SETTINGS) "ERİŞİM AYARLARI" else "SAHİP DOĞRULAMASI",
            10f,
            red,
            true,
            top = 32
        )
        label(
            if (mode == MODE_SETTINGS) "Şifre ve sesle açma" else if (mode == MODE_VOICE) "Sesli şifre" else "Şifreyle aç",
            29f,
            paper,
            true,
            top = 10
        )
        status = label("", 13f, Color.rgb(164, 179, 198), top = 14)
        if (mode == MODE_SETTINGS) buildSettings() else buildUnlock()
        // In every mode, the secondary button simply finishes. In unlock modes, onStop then
        // reports the screen as closed.
        button(if (mode == MODE_SETTINGS) "AYARLARA DÖN" else "KORUMA EKRANINA DÖN", false) { finish() }
    }

    private fun buildSettings() {
        status.text = if (auth.hasPassword()) {
            "Kayıtlı parolanız kullanılabilir. İsterseniz aşağıdan değiştirebilirsiniz."
        } else {
            "4–12 rakamdan oluşan bir şifre belirleyin."
        }
        label(
            "Bu şifre Antivix korumasını açar. Android ekran kilidi ayrı kalır.",
            12f,
            muted,
            top = 14
        )

        // Both switches read their state from auth and write back through saveOptions, always as
        // the pair (manual, voice).
        val manual = Switch(this).apply {
            text = "Manuel şifreyle aç"
            setTextColor(paper)
            isChecked = auth.manualEnabled()
            minimumHeight = dp(56)
        }
        val voice = Switch(this).apply {
            text = "Antivix + sesli şifre"
            setTextColor(paper)
            isChecked = auth.voiceEnabled()
            minimumHeight = dp(56)
        }
        column.addView(manual, row(top = 20))
        column.addView(voice, row(top = 4))
        label(
            "Sesle açma, mikrofon düğmesine dokununca dinler. ‘Antivix’ deyip şifreyi rakam rakam söyleyin. Şifreyi duyan biri de kullanabilir.",
            12f,
            muted,
            top = 12
        )
        // Without on-device recognition, the voice switch is disabled. refreshOptions, which runs
        // at the end of this method, applies the same rule.
        if (!TheftGuardRecoveryAuth.voiceAvailable(this)) {
            label("Bu cihazda yerel ses tanıma kullanılamıyor. Sesle açma kapalı; manuel şifre kullanılabilir.", 12f, red, top = 12)
            voice.isEnabled = false
        } else {
            label("Türkçe konuşma modeli cihazda yüklü olmalı. Ses kaydı veya tanınan şifre saklanmaz.", 12f, muted, top = 10)
        }
        // Changes made while a password save is running are ignored, which matches refreshOptions
        // disabling the switches during that time.
        manual.setOnCheckedChangeListener { _, checked ->
            if (!busy) {
                auth.saveOptions(checked, voice.isChecked)
                status.text = "Erişim seçenekleri kaydedildi."
            }
        }
        voice.setOnCheckedChangeListener { _, checked ->
            if (busy) return@setOnCheckedChangeListener
            // Turning voice on without permission first asks for it. The callback then sets the
            // switch to the real permission state. If permission is refused, setting the switch to
            // false re-enters this listener, which saves through the else branch before the
            // callback saves again and writes the final message.
            if (checked && !hasMicrophone()) {
                askMicrophone {
                    if (isFinishing) return@askMicrophone
                    voice.isChecked = hasMicrophone()
                    auth.saveOptions(manual.isChecked, voice.isChecked)
                    status.text = if (voice.isChecked) "Sesle açma etkinleştirildi." else "Mikrofon izni verilmedi. Sesle açma kapalı."
                }
            } else {
                auth.saveOptions(manual.isChecked, checked)
                status.text = "Erişim seçenekleri kaydedildi."
            }
        }

        label("YENİ ŞİFRE", 10f, red, true, top = 30)
        val first = pinField("4–12 rakam")
        val second = pinField("Şifreyi tekrar girin")
        action = button("ŞİFREYİ KAYDET", true) {
            val pin = first.text.toString()
            val confirm = second.text.toString()
            // Accepts only 4 to 12 ASCII digits. For example, "123" fails on length and "12a4"
            // fails on the digit check. LengthFilter(12) already caps what can be typed.
            if (pin.length !in 4..12 || pin.any { it !in '0'..'9' }) {
                status.text = "Şifre 4–12 rakamdan oluşmalı."
                return@button
            }
            if (pin != confirm) {
                status.text = "Şifreler eşleşmiyor."
                return@button
            }
            // Marks the screen busy and disables the switches before the background save, so
            // option changes cannot interleave with it.
            busy = true
            action.isEnabled = false
            refreshOptions(manual, voice)
            // The PIN is already copied into local strings, so the fields are cleared before the
            // worker runs.
            first.text.clear(); second.text.clear()
            worker.execute {
                // Any exception from savePassword counts as failure, not a crash.
                val ok = runCatching { auth.savePassword(pin) }.isSuccess
                runOnUiThread {
                    // Skips the UI update if the screen was closed while the save ran.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    busy = false
                    action.isEnabled = true
                    refreshOptions(manual, voice)
                    status.text = if (ok) "Şifre kaydedildi. Kullanmak istediğiniz erişim seçeneklerini açın." else "Şifre kaydedilemedi. Yeniden deneyin."
                }
            }
        }
        refreshOptions(manual, voice)
    }

    /**
     * Both switches need a saved password and no save in progress. Voice also needs on-device
     * recognition.
     */
    private fun refreshOptions(manual: Switch, voice: Switch) {
        manual.isEnabled = auth.hasPassword() && !busy
        voice.isEnabled = auth.hasPassword() && !busy && TheftGuardRecoveryAuth.voiceAvailable(this)
    }

    private fun buildUnlock() {
        status.text = if (mode == MODE_VOICE) "Dinlemeyi başlatın. ‘Antivix’ deyin, ardından şifrenizin rakamlarını tek tek söyleyin." else "Önceden belirlediğiniz Antivix şifresini girin."
        if (mode == MODE_VOICE) {
            action = button("DİNLEMEYİ BAŞLAT", true) {
                // The same button toggles listening. Without mic permission, it requests
                // permission and only starts if the permission was granted.
                if (listening) { stopVoice(); status.text = "Dinleme durduruldu." } else if (hasMicrophone()) startVoice()
                else askMicrophone { if (hasMicrophone()) startVoice() else status.text = "Sesle açmak için mikrofon izni gerekir." }
            }
        } else {
            val field = pinField("Antivix şifresi")
            // The field is emptied before the check, so a failed attempt leaves no digits behind.
            action = button("KORUMAYI AÇ", true) { val pin = field.text.toString(); field.text.clear(); authenticate(pin) }
        }
    }

    /**
     * Manual entry is a one-candidate case of the voice path, so both share the lockout and
     * service handoff.
     */
    private fun authenticate(pin: String) = authenticateCandidates(listOf(pin))

    private fun authenticateCandidates(candidates: List<String>) {
        // Ignores calls while a check runs or once the token is no longer valid.
        if (busy || !auth.validUi(uiToken)) return
        stopVoice()
        // A positive wait from remainingSeconds blocks the attempt before the worker is used. The
        // value is read again after a failure to show the new lockout.
        val wait = auth.remainingSeconds()
        if (wait > 0) { status.text = "$wait saniye sonra yeniden deneyin."; return }
        busy = true
        action.isEnabled = false
        status.text = "Şifre doğrulanıyor…"
        worker.execute {
            // Tries at most three candidates and stops at the first non-null receipt from
            // auth.authenticate. The voice flag tells auth which method was used, and an exception
            // counts as no receipt.
            val receipt = runCatching { candidates.take(3).firstNotNullOfOrNull { auth.authenticate(it, mode == MODE_VOICE, uiToken) } }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                busy = false
                action.isEnabled = true
                when {
                    receipt == null -> {
                        val remaining = auth.remainingSeconds()
                        status.text = if (remaining > 0) "Çok fazla yanlış deneme. $remaining saniye bekleyin." else if (mode == MODE_VOICE) "Algılanan rakamlar şifreyle eşleşmedi. ‘Antivix’ deyip rakamları tek tek söyleyin." else "Şifre doğrulanamadı. Koruma devam ediyor."
                    }
                    // The receipt itself is sent as the token. Only if startService does not throw
                    // does polling begin. Otherwise the screen reports that the service could not
                    // be reached.
                    send(TheftGuardRecoveryAuth.ACTION_AUTHENTICATED, receipt) -> awaitUnlock(0)
                    else -> status.text = "Koruma servisine ulaşılamadı. Kilit açılmadı. Yeniden deneyin."
                }
            }
        }
    }

    /**
     * Polls every 100 ms until the alarm is off, no face recovery session is active, and the
     * device lock store reports unlocked. Attempt 0 runs right away, and attempts 1 to 20 are
     * posted, so it gives up after about two seconds and leaves the screen open.
     */
    private fun awaitUnlock(attempt: Int) {
        if (isFinishing || isDestroyed) return
        val guardStopped = !TheftGuardPreferences(this).isAlarmActive()
        if (guardStopped && !FaceGuardRecoverySession.active && !AntivixDeviceLockStore(this).isLocked()) {
            // Must be set before finish so onStop skips ACTION_CLOSED.
            unlocking = true
            status.text = "Cihaz sahibi doğrulandı."
            finish()
            return
        }
        if (attempt >= 20) {
            status.text = "Kilit açılmadı. Koruma ekranına dönüp yeniden deneyin."
            return
        }
        handler.postDelayed({ awaitUnlock(attempt + 1) }, 100)
    }

    /**
     * Applies the same token, busy and lockout checks as a manual attempt before opening the
     * microphone.
     */
    private fun startVoice() {
        if (busy || !auth.validUi(uiToken)) return
        val wait = auth.remainingSeconds()
        if (wait > 0) { status.text = "$wait saniye sonra yeniden deneyin."; return }
        if (!TheftGuardRecoveryAuth.voiceAvailable(this)) { status.text = "Yerel ses tanıma kullanılamıyor. Manuel şifreyi kullanın."; return }
        // Drops any earlier recognizer so that only one listens at a time.
        stopVoice()
        runCatching {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        if (acceptingSpeech) status.text = "Şimdi söyleyin: Antivix + şifrenin rakamları."
                    }
                    override fun onBeginningOfSpeech() { if (acceptingSpeech) status.text = "Dinleniyor… Rakamları tamamlayın." }
                    override fun onRmsChanged(rmsdB: Float) = Unit
                    override fun onBufferReceived(buffer: ByteArray?) = Unit
                    override fun onEndOfSpeech() { if (acceptingSpeech) status.text = "Komut doğrulanıyor…" }
                    // Errors map to user hints about the language model, silence, audio, a busy
                    // recognizer or permission. Errors that arrive after stopVoice are ignored.
                    override fun onError(error: Int) {
                        if (!acceptingSpeech) return
                        stopVoice()
                        status.text = when (error) {
                            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Türkçe yerel ses modeli hazır değil. Manuel şifreyi kullanın."
                            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Konuşma duyulmadı. ‘Şimdi söyleyin’ mesajından sonra konuşun."
                            SpeechRecognizer.ERROR_AUDIO -> "Mikrofondan ses alınamadı. Mikrofon erişimini ve başka bir uygulamanın mikrofonu kullanıp kullanmadığını kontrol edin."
                            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Ses tanıma meşgul. Birkaç saniye bekleyip yeniden deneyin."
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mikrofon izni gerekir."
                            else -> "Komut anlaşılamadı. Yeniden deneyin veya manuel şifreyi kullanın."
                        }
                    }
                    override fun onResults(results: Bundle?) {
                        // Results count only while still listening with a valid token.
                        if (!acceptingSpeech || !listening || !auth.validUi(uiToken)) return
                        val hypotheses = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                        // TheftGuardVoicePhrase.candidates turns up to three hypotheses into PIN
                        // candidates. An empty list means no "Antivix" phrase was found.
                        val candidates = TheftGuardVoicePhrase.candidates(hypotheses)
                        // Stops before authenticating, so the recognizer is released before the
                        // worker starts.
                        stopVoice()
                        if (candidates.isEmpty()) status.text = "Komut ‘Antivix’ ile başlamalı; ardından şifreyi rakam rakam söyleyin." else authenticateCandidates(candidates)
                    }
                    override fun onPartialResults(partialResults: Bundle?) = Unit
                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                })
                // Flags are raised before startListening, so the first callbacks are already
                // accepted.
                listening = true
                acceptingSpeech = true
                status.text = "Mikrofon hazırlanıyor… ‘Şimdi söyleyin’ mesajını bekleyin."
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    // On API 33+, biasing strings steer recognition toward the wake word, a
                    // variant spelling of it, and the Turkish words for zero to nine.
                    if (Build.VERSION.SDK_INT >= 33) {
                        putStringArrayListExtra(
                            RecognizerIntent.EXTRA_BIASING_STRINGS,
                            arrayListOf("Antivix", "Antiviks", "sıfır", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz")
                        )
                    }
                }
                startListening(intent)
                action.text = "DİNLEMEYİ DURDUR"
                handler.postDelayed(voiceTimeout, 15_000)
            }
        }.onFailure { stopVoice(); status.text = "Yerel ses tanıma başlatılamadı. Manuel şifreyi kullanın." }
    }

    /**
     * The recognizer field is cleared before cancel and destroy, and any error from them is
     * swallowed, so a re-entrant call sees no recognizer. Calling it with nothing running is
     * harmless.
     */
    private fun stopVoice() {
        acceptingSpeech = false
        listening = false
        handler.removeCallbacks(voiceTimeout)
        val old = recognizer
        recognizer = null

        runCatching { old?.cancel(); old?.destroy() }
        // Resets the toggle label in voice mode only, because the manual-mode button has a
        // different label.
        if (::action.isInitialized && mode == MODE_VOICE) action.text = "DİNLEMEYİ BAŞLAT"
    }

    private fun hasMicrophone(): Boolean =
        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    private fun askMicrophone(onResult: () -> Unit) {
        permissionResult = onResult
        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1901)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request 1901 is handled. The callback runs whether permission was granted or not,
        // so it must check hasMicrophone itself.
        if (requestCode == 1901) { val result = permissionResult; permissionResult = null; result?.invoke() }
    }

    /**
     * Each time an unlock screen becomes visible, the service is told with the token. A rejected
     * token or a failed send closes the screen.
     */
    override fun onResume() {
        super.onResume()
        if (mode != MODE_SETTINGS && ::auth.isInitialized && !isFinishing) {
            if (!auth.validUi(uiToken) || !send(TheftGuardRecoveryAuth.ACTION_PRESENTED, uiToken)) finish()
        }
    }
    /**
     * Leaving the foreground always ends listening.
     */
    override fun onPause() {
        stopVoice()
        super.onPause()
    }
    override fun onStop() {
        // In unlock modes, leaving the screen (except during a configuration change or after
        // success) reports it closed and finishes it, so it does not linger in the background.
        if (mode != MODE_SETTINGS && ::auth.isInitialized && !isChangingConfigurations && !unlocking) {
            send(TheftGuardRecoveryAuth.ACTION_CLOSED, uiToken); finish()
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores a fresh ticket from authorizeSettingsAfterOwnerCheck, which onCreate tries on
        // recreation instead of the launch token.
        if (settingsAuthorized) outState.putString(STATE_SETTINGS_TICKET, auth.authorizeSettingsAfterOwnerCheck())
        super.onSaveInstanceState(outState)
    }
    /**
     * Cancels the voice timeout and any pending awaitUnlock polls, and interrupts worker tasks
     * before the activity goes away.
     */
    override fun onDestroy() { stopVoice(); handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy() }

    /**
     * Returns true when startService does not throw. It says nothing about whether the service
     * accepted the action.
     */
    private fun send(action: String, token: String): Boolean = runCatching {
        startService(Intent(this, TheftGuardOverlayService::class.java).setAction(action).putExtra(TheftGuardRecoveryAuth.EXTRA_TOKEN, token))
    }.isSuccess

    private fun label(text: String, size: Float, color: Int, bold: Boolean = false, top: Int = 0): TextView = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(color); includeFontPadding = false
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }.also { column.addView(it, row(top)) }

    private fun pinField(hint: String): EditText = EditText(this).apply {
        this.hint = hint; setTextColor(paper); setHintTextColor(muted); textSize = 16f
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Caps input at 12 digits. isSaveEnabled is false so typed digits are not restored after
        // recreation, and the field is excluded from autofill.
        filters = arrayOf(InputFilter.LengthFilter(12)); isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        background = GradientDrawable().apply { setColor(field); cornerRadius = dp(14).toFloat(); setStroke(dp(1), border) }
        setPadding(dp(16), dp(16), dp(16), dp(16)); minimumHeight = dp(56)
    }.also { column.addView(it, row(12)) }

    private fun button(text: String, primary: Boolean, onClick: () -> Unit): Button = Button(this).apply {
        this.text = text; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; minimumHeight = dp(56)
        setTextColor(if (primary) ink else paper)
        background = GradientDrawable().apply { setColor(if (primary) paper else Color.rgb(20, 28, 39)); cornerRadius = dp(16).toFloat() }
        setOnClickListener { onClick() }
    }.also { column.addView(it, row(20)) }

    private fun row(top: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    /**
     * Rounds to the nearest pixel. For example, 26 dp at density 2.75 gives 71.5 + 0.5 = 72 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    companion object {
        const val MODE_MANUAL = "manual"; const val MODE_VOICE = "voice"; const val MODE_SETTINGS = "settings"
        private const val EXTRA_MODE = "owner_recovery_mode"
        private const val STATE_SETTINGS_TICKET = "settings_ticket"
        // Returns false without starting anything when beginUi gives no token, or when starting
        // fails. In the failure case, the token is handed back through closeUi.
        fun launch(context: Context, voice: Boolean): Boolean {
            val auth = TheftGuardRecoveryAuth(context)
            val token = auth.beginUi(voice) ?: return false
            val intent = Intent(context, TheftGuardRecoveryActivity::class.java)
                .putExtra(EXTRA_MODE, if (voice) MODE_VOICE else MODE_MANUAL)
                .putExtra(TheftGuardRecoveryAuth.EXTRA_TOKEN, token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return runCatching {
                // When called from an activity during a face recovery session, it starts directly
                // in the caller's task with the NEW_TASK flag removed.
                if (context is Activity && FaceGuardRecoverySession.active) {
                    intent.flags = 0
                    context.startActivity(intent)
                } else {
                    // Separate request codes keep the voice and manual pending intents apart.
                    // FLAG_UPDATE_CURRENT makes each send carry the new token.
                    val pending = PendingIntent.getActivity(context, if (voice) 1903 else 1902, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // On API 34+, the send carries options that set the background activity start
                    // mode for the pending intent.
                    if (Build.VERSION.SDK_INT >= 34) {
                        val options = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                            if (Build.VERSION.SDK_INT >= 36) {
                                // background start mode used from API 36 on
                                4
                            } else {
                                @Suppress("DEPRECATION")
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                            }
                        )
                        pending.send(context, 0, null, null, null, null, options.toBundle())
                    } else {
                        pending.send()
                    }
                }
                true
            }.getOrElse { auth.closeUi(token); false }
        }
        // Only builds the intent. The token is checked in onCreate through
        // consumeSettingsAuthorization.
        fun settingsIntent(context: Context, token: String): Intent =
            Intent(context, TheftGuardRecoveryActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_SETTINGS)
                .putExtra(TheftGuardRecoveryAuth.EXTRA_TOKEN, token)
    }
}
