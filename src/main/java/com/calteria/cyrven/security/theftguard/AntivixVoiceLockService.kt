/*
 * Runs a foreground microphone service that keeps an on-device speech recognizer listening for a
 * spoken command followed by a code, and asks the overlay service to lock the device when a spoken
 * code verifies. A main-thread loop checks requirements and eligibility every 700 ms. It starts a
 * recognizer session only when none is active, no verification is pending and the backoff time has
 * passed. Each session is tied to a generation number, and release() bumps it so callbacks from an
 * older recognizer are ignored. Code checks run on a single worker thread and report back on the
 * main thread. Any hard failure goes through fail(), which disables the feature, records the error
 * and stops the service.
 */
package com.calteria.cyrven.security.theftguard

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.calteria.cyrven.ui.screens.theftguard.AntivixDeviceLockSettingsActivity
import java.util.concurrent.Executors

class AntivixVoiceLockService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    private lateinit var store: AntivixDeviceLockStore
    private lateinit var guard: TheftGuardPreferences
    private lateinit var controller: TheftGuardController
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val command = AntivixLockCommand { SystemClock.elapsedRealtime() }
    private var recognizer: SpeechRecognizer? = null
    private var alive = false
    /**
     * Incremented by listen() and by every release(); listener callbacks and pending verifications
     * compare against it to detect that their session is gone.
     */
    private var generation = 0L
    private var errors = 0
    /**
     * Elapsed-realtime instant before which the loop will not open a new session; set by the
     * timeout, by results and by errors.
     */
    private var readyAfter = 0L
    /**
     * True from code submission until verification fails, the result is discarded, or 2 s after a
     * lock request; while set the loop starts no session.
     */
    private var busy = false
    /**
     * Half of Long.MIN_VALUE, so that now minus lastAttempt cannot overflow and the first 2 s
     * throttle check always passes.
     */
    private var lastAttempt = Long.MIN_VALUE / 2

    /**
     * Ends a session that has produced no result within 20 s, then waits 900 ms before the loop
     * may listen again.
     */
    private val timeout = Runnable { release(); readyAfter = SystemClock.elapsedRealtime() + 900 }

    override fun onCreate() {
        super.onCreate()
        store = AntivixDeviceLockStore(this); guard = TheftGuardPreferences(this); controller = TheftGuardController(this)
        // Stops at once below API 31, where createOnDeviceSpeechRecognizer is unavailable, or when
        // voice is unavailable or the feature is off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !TheftGuardRecoveryAuth.voiceAvailable(this) || !store.enabled()) return stopSelf()
        try {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Antivix sesli kilitleme", NotificationManager.IMPORTANCE_LOW))
            startForeground(ID, notification("Sesli kilitleme hazırlanıyor…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            // alive must be set before the loop is posted, because the loop returns immediately
            // while it is false.
            alive = true; AntivixDeviceLockRuntime.running = true; main.post(loop)
        } catch (_: Exception) { fail("Mikrofon servisi başlatılamadı. Dinlemeyi Ayarlar açıkken yeniden başlatın.") }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action turns the feature off persistently; the overlay service
        // is stopped only when theft guard is off and the store is not locked.
        if (intent?.action == STOP) {
            store.setEnabled(false)
            if (!guard.isEnabled() && !store.isLocked()) TheftGuardOverlayService.stop(this)
            stopSelf()
        }
        // The system will not recreate the service after killing it; onDestroy leaves a restart
        // hint in the runtime status instead.
        return START_NOT_STICKY
    }

    private val loop: Runnable = object : Runnable {
        override fun run() {
            if (!alive) return
            if (!store.enabled()) return stopSelf()
            // Missing device admin, face template or microphone permission is treated as
            // permanent, so fail() disables the feature rather than waiting.
            if (!controller.isDeviceAdminActive() || !controller.hasFaceGuardTemplate() || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                fail("Dinleme durdu. Yüz kaydı, cihaz yöneticisi ve mikrofon izinlerini kontrol edin."); return
            }
            val allowed = eligible()
            if (!allowed) {
                if (recognizer != null) release()
                // While ineligible, any open session is dropped and the command state is reset.
                command.reset(); publish("Kilit veya doğrulama sırasında dinleme beklemede.")
            } else if (!busy && recognizer == null && SystemClock.elapsedRealtime() >= readyAfter) listen()
            // Reschedules on every pass; the loop ends only when alive turns false or onDestroy
            // removes all callbacks.
            main.postDelayed(this, 700)
        }
    }

    private fun eligible(): Boolean {
        val power = getSystemService(PowerManager::class.java)!!; val keys = getSystemService(KeyguardManager::class.java)!!
        return alive && store.enabled() && power.isInteractive && !keys.isDeviceLocked && !store.isLocked() &&
            !guard.isAlarmActive() && !AntivixDeviceLockRuntime.faceBusy
    }

    private fun listen() {
        if (!eligible()) return
        // turn records this session's generation; any later listen() or release() makes current()
        // false for this listener.
        val turn = ++generation
        try {
            val created = SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            created.setRecognitionListener(object : RecognitionListener {
                fun current() = alive && generation == turn && recognizer != null
                override fun onReadyForSpeech(params: Bundle?) { if (current()) publish("‘Antivix’ komutu bekleniyor.") }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(results: Bundle?) {
                    if (!current() || !eligible()) return
                    // Only the top partial hypothesis is passed to the command matcher.
                    val partial = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
                    if (command.onPartial(partial)) publish("Kilitleme kodunuzu söyleyin.")
                }
                override fun onResults(results: Bundle?) {
                    if (!current()) return
                    val transcripts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                    val codes = if (eligible()) command.finals(transcripts) else emptyList()
                    // release() bumps generation, so further callbacks from this recognizer are
                    // ignored; a successful result also clears the error backoff count.
                    release(); errors = 0; readyAfter = SystemClock.elapsedRealtime() + 350
                    // Example: with the last attempt at 10,000 ms and now at 11,500 ms, the gap of
                    // 1,500 ms is below 2,000, so these codes are dropped.
                    if (codes.isEmpty() || !eligible() || SystemClock.elapsedRealtime() - lastAttempt < 2_000) return
                    // Generation after release(); any newer session invalidates this check.
                    lastAttempt = SystemClock.elapsedRealtime(); busy = true; val waiting = generation
                    worker.execute {
                        // At most three candidate codes are checked, stopping at the first match,
                        // off the main thread.
                        val matched = codes.take(3).any { store.verifyCode(it) }
                        main.post {
                            // Any listen() or release() since submission changes generation, and
                            // the result is discarded.
                            if (!alive || generation != waiting || !eligible()) { busy = false; return@post }
                            if (matched) lockDevice() else { busy = false; readyAfter = SystemClock.elapsedRealtime() + 1_000; publish("Kod eşleşmedi. Komut bekleniyor.") }
                        }
                    }
                }
                override fun onError(error: Int) {
                    if (!current()) return
                    release(); when (error) {
                        // No match or silence is routine, so it retries after only 500 ms without
                        // counting as an error.
                        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> readyAfter = SystemClock.elapsedRealtime() + 500
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> fail("Mikrofon izni verilmedi. Sesli kilitleme kapalı.")
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> fail("Türkçe yerel konuşma modeli hazır değil. Cihazın ses tanıma ayarlarını kontrol edin.")
                        else -> {
                            errors++
                            if (errors >= 8) fail("Ses tanıma servisi yanıt vermiyor. Ayarlardan yeniden başlatın.")
                            else {
                                // Backoff doubles per counted error and is capped: errors 1, 2, 3
                                // and 4 or more give 2,000, 4,000, 8,000 and 16,000 ms, while
                                // too-many-requests always waits 30 s.
                                val delay = if (error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS) 30_000L else 1_000L shl errors.coerceAtMost(4)
                                readyAfter = SystemClock.elapsedRealtime() + delay
                                publish("Ses tanıma beklemede; yeniden bağlanıyor.")
                            }
                        }
                    }
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                // Biasing strings need API 33 and steer recognition toward the command word and
                // digit words.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, arrayListOf("Antivix", "Antiviks", "sıfır", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz"))
            }
            // recognizer is assigned only after startListening, so the loop sees a session as
            // active from here on.
            created.startListening(intent); recognizer = created
            main.postDelayed(timeout, 20_000)
        } catch (_: Exception) { release(); fail("Yerel ses tanıma başlatılamadı. Ayarlardan yeniden deneyin.") }
    }

    private fun lockDevice() {
        try {
            val request = store.issueLockRequest()
            // The request issued by the store travels as an extra on the overlay service's lock
            // action.
            startService(Intent(this, TheftGuardOverlayService::class.java).setAction("com.calteria.cyrven.theftguard.OWNER_LOCK_V22").putExtra("owner_lock_request_v22", request))
            publish("Kilitleme komutu gönderildi.")
            // busy stays set for 2 s so the loop does not reopen the microphone while the lock is
            // taking effect.
            main.postDelayed({ busy = false }, 2_000)
        } catch (_: Exception) { busy = false; fail("Koruma servisine ulaşılamadı. Dinlemeyi ayarlardan yeniden başlatın.") }
    }

    /**
     * Clears the field before cancel and destroy, so no callback reached during teardown still
     * passes current().
     */
    private fun release() { generation++; main.removeCallbacks(timeout); val active = recognizer; recognizer = null; runCatching { active?.cancel(); active?.destroy() } }
    /**
     * Skips identical text, so the frequent loop passes do not repost the notification.
     */
    private fun publish(text: String) { if (AntivixDeviceLockRuntime.status != text) { AntivixDeviceLockRuntime.status = text; getSystemService(NotificationManager::class.java)!!.notify(ID, notification(text)) } }
    /**
     * Safe to call before the lateinit fields exist; the persisted flag and error are written only
     * once store is initialized.
     */
    private fun fail(text: String) { AntivixDeviceLockRuntime.status = text; AntivixDeviceLockRuntime.running = false; if (::store.isInitialized) { store.setError(text); store.setEnabled(false); if (::guard.isInitialized && !guard.isEnabled() && !store.isLocked()) TheftGuardOverlayService.stop(this) }; stopSelf() }

    private fun notification(text: String): Notification {
        // Distinct request codes keep the settings and stop PendingIntents from replacing each
        // other.
        val settings = PendingIntent.getActivity(this, 2201, Intent(this, AntivixDeviceLockSettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 2202, Intent(this, AntivixVoiceLockService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("Antivix · Sesli kilitleme").setContentText(text).setContentIntent(settings).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(Notification.Action.Builder(null, "DİNLEMEYİ DURDUR", stop).build()).build()
    }

    override fun onDestroy() {
        // Bumping generation via release() and shutting down the worker keeps any late recognizer
        // or verification callback from acting.
        alive = false; release(); main.removeCallbacksAndMessages(null); worker.shutdownNow(); AntivixDeviceLockRuntime.running = false
        if (::store.isInitialized && store.enabled()) AntivixDeviceLockRuntime.status = "Dinleme durmuş. Ayarlardan yeniden başlatın."
        super.onDestroy()
    }
    companion object { private const val CHANNEL = "antivix_voice_lock_v22"; private const val ID = 22022; private const val STOP = "com.calteria.cyrven.theftguard.STOP_VOICE_LOCK_V22" }
}
