/*
 * Gates owner recovery from a theft alarm or device lock behind a numeric PIN kept as a salted
 * PBKDF2 hash, using random tokens stored in SharedPreferences together with the boot count and a
 * monotonic deadline. Settings changes need a settings token from authorizeSettingsAfterOwnerCheck
 * to be consumed first, which sets an in-memory flag that saveOptions and savePassword check.
 * Recovery runs beginUi, then authenticate with that UI token, then consumeReceipt on the returned
 * receipt. Failed PINs build a tiered cooldown reported by remainingSeconds, and the public
 * state-changing methods synchronize on one lock shared by all instances.
 */
package com.calteria.cyrven.security.theftguard

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.util.Base64
import com.calteria.cyrven.security.faceguard.FaceGuardRecoverySession
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Clocks, boot count and voice support come in as lambdas, and every deadline, boot binding and
 * voice check below reads them instead of the platform directly.
 */
class TheftGuardRecoveryAuth(
    context: Context,
    private val elapsed: () -> Long,
    private val wall: () -> Long,
    private val bootValue: () -> Int,
    private val voiceSupport: () -> Boolean
) {
    /**
     * A missing boot count reads as -1, which never equals the -2 default used when reading stored
     * boot values, so an absent stored entry cannot match.
     */
    constructor(context: Context) : this(
        context,
        { SystemClock.elapsedRealtime() },
        { System.currentTimeMillis() },
        { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) },
        { voiceAvailable(context) }
    )

    companion object {
        const val ACTION_PRESENTED = "com.calteria.cyrven.theftguard.RECOVERY_PRESENTED_V19"
        const val ACTION_AUTHENTICATED = "com.calteria.cyrven.theftguard.RECOVERY_AUTHENTICATED_V19"
        const val ACTION_CLOSED = "com.calteria.cyrven.theftguard.RECOVERY_CLOSED_V19"
        const val EXTRA_TOKEN = "owner_recovery_receipt"
        // The lock lives in the companion, so separate instances in one process still serialize on
        // the same preferences file.
        private val lock = Any()
        // Needs Android 12 or later plus on-device recognition; any exception from the check
        // counts as unavailable.
        fun voiceAvailable(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false)
    }

    private val app = context.applicationContext
    private val store = app.getSharedPreferences("antivix_owner_recovery_v19", Context.MODE_PRIVATE)
    private val guard = TheftGuardPreferences(app)
    /**
     * Only consumeSettingsAuthorization assigns this, and it is held in memory, so a new instance
     * starts unauthorized.
     */
    private var settingsAuthorized = false

    /**
     * A PIN counts as set if the salt and hash pair exists or a legacy PIN is present.
     */
    fun hasPassword(): Boolean = (store.contains("salt") && store.contains("hash")) || TheftGuardLegacyPin.hasPin(app)
    fun manualEnabled(): Boolean = store.getBoolean("manual", false) && hasPassword()
    fun voiceEnabled(): Boolean = store.getBoolean("voice", false) && hasPassword() && voiceSupport()
    private fun boot(): Int = bootValue()

    /**
     * For example, with the guard enabled but no alarm, no face recovery session and no device
     * lock, this returns false before the mode flag is checked.
     */
    private fun allowed(voice: Boolean): Boolean {
        if (!guard.isEnabled() && !AntivixDeviceLockStore(app).isLocked()) return false
        if (!guard.isAlarmActive() && !FaceGuardRecoverySession.active &&
            !AntivixDeviceLockStore(app).isLocked()) return false
        return if (voice) voiceEnabled() else manualEnabled()
    }

    private fun nonce(): String = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.NO_WRAP) }
    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual instead of String equality.
     */
    private fun same(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    // Tickets are bound to the current boot and expire on the monotonic clock.
    private fun putTicket(key: String, token: String, ttl: Long): Boolean = store.edit()
        .putString(key, token)
        .putLong("${key}_expires", elapsed() + ttl)
        .putInt("${key}_boot", boot())
        .commit()

    /**
     * This only checks the token and never deletes it; callers remove it when it is used. A
     * missing expiry defaults to 0 and fails the deadline check.
     */
    private fun valid(key: String, token: String): Boolean {
        val saved = store.getString(key, null) ?: return false
        return token.isNotEmpty() && same(saved, token) &&
            store.getInt("${key}_boot", -2) == boot() &&
            elapsed() < store.getLong("${key}_expires", 0L)
    }

    fun authorizeSettingsAfterOwnerCheck(): String = synchronized(lock) {
        val token = nonce()
        // The token is valid for 30 seconds, and a failed commit throws IllegalStateException.
        if (!putTicket("settings", token, 30_000L)) error("Check failed.")
        token
    }

    fun consumeSettingsAuthorization(token: String): Boolean = synchronized(lock) {
        if (!valid("settings", token)) return false
        settingsAuthorized = store.edit().remove("settings").commit()
        settingsAuthorized
    }

    /**
     * Clearing receipt and ui invalidates any open recovery session, because valid rejects a key
     * whose token string is gone.
     */
    fun saveOptions(manual: Boolean, voice: Boolean) {
        synchronized(lock) {
            check(settingsAuthorized)
            require((!manual && !voice) || hasPassword())
            require(!voice || voiceSupport())
            check(store.edit().putBoolean("manual", manual).putBoolean("voice", voice)
                .remove("receipt").remove("ui").commit())
        }
    }

    fun savePassword(pin: String) {
        synchronized(lock) {
            check(settingsAuthorized)
            // The PIN must be 4 to 12 ASCII digits, and a fresh salt is drawn on every save.
            require(pin.length in 4..12 && pin.all { it in '0'..'9' })
            val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
            check(store.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP))
                .remove("receipt").remove("ui").commit())
        }
    }

    /**
     * The mode is stored before the 5-minute token, and null is returned if recovery is not
     * allowed or the commit fails.
     */
    fun beginUi(voice: Boolean): String? = synchronized(lock) {
        if (!allowed(voice)) return null
        val token = nonce()
        store.edit().putBoolean("ui_voice", voice).commit()
        return token.takeIf { putTicket("ui", it, 300_000L) }
    }

    /**
     * Rechecking allowed with the stored mode ends the session once the alarm or lock state
     * clears.
     */
    fun validUi(token: String): Boolean = synchronized(lock) {
        valid("ui", token) && allowed(store.getBoolean("ui_voice", false))
    }
    /**
     * Closing checks only the match, not the expiry or boot, so a stale token can still remove its
     * own entry.
     */
    fun closeUi(token: String): Boolean = synchronized(lock) {
        val current = store.getString("ui", null) ?: return false
        if (token.isEmpty() || !same(current, token)) return false
        store.edit().remove("ui").commit()
    }

    // Uses the monotonic deadline within the same boot, otherwise falls back to wall time
    // and re-anchors the remaining cooldown to the new boot.
    fun remainingSeconds(): Long = synchronized(lock) {
        val e = elapsed(); val w = wall()
        val raw = if (store.getInt("cool_boot", -2) == boot()) store.getLong("cool_elapsed", 0L) - e
        else store.getLong("cool_wall", 0L) - w
        // Example: a cooldown set at elapsed 1000 with 30000 ms stores 31000, and at elapsed 11000
        // on the same boot 20000 ms remain, which gives 20 s. The ceiling division turns 1 ms into
        // 1 s.
        val ms = raw.coerceIn(0L, 300_000L)
        if (ms > 0 && store.getInt("cool_boot", -2) != boot())
            store.edit().putInt("cool_boot", boot()).putLong("cool_elapsed", e + ms).commit()
        (ms + 999L) / 1000L
    }

    fun authenticate(pin: String, voice: Boolean, uiToken: String): String? = synchronized(lock) {
        // The check order is a live UI token, a mode matching the session, permission, then no
        // cooldown. The UI token itself is removed later by consumeReceipt.
        if (!validUi(uiToken) || store.getBoolean("ui_voice", false) != voice ||
            !allowed(voice) || remainingSeconds() > 0) return null
        val ok = pin.length in 4..12 && pin.all { it in '0'..'9' } && verify(pin)
        if (ok) {
            val receipt = nonce()
            store.edit().putBoolean("receipt_voice", voice).putInt("failures", 0)
                .putInt("cool_tier", 0).remove("cool_wall").remove("cool_elapsed").commit()
            return receipt.takeIf { putTicket("receipt", it, 10_000L) }
        }
        val failures = store.getInt("failures", 0) + 1
        store.edit().putInt("failures", failures).apply {
            // Every fifth failure starts a cooldown that doubles per tier, capped at five minutes.
            if (failures >= 5) {
                val tier = (store.getInt("cool_tier", 0) + 1).coerceAtMost(5)
                // Tiers 1 to 4 give 30, 60, 120 and 240 seconds, and tier 5 would give 480 but is
                // capped at 300. Failures reset here, while the tier resets only on success.
                val seconds = (30_000L shl (tier - 1)).coerceAtMost(300_000L)
                putInt("failures", 0).putInt("cool_tier", tier).putInt("cool_boot", boot())
                    .putLong("cool_elapsed", elapsed() + seconds).putLong("cool_wall", wall() + seconds)
            }
        }.commit()
        null
    }

    fun consumeReceipt(token: String): Boolean = synchronized(lock) {
        // The receipt lasts 10 seconds, works once, and also ends the UI session.
        if (!valid("receipt", token) || !allowed(store.getBoolean("receipt_voice", false))) return false
        store.edit().remove("receipt").remove("ui").commit()
    }

    /**
     * Uses the legacy PIN check when no new hash exists, and any exception, such as bad Base64,
     * yields false.
     */
    private fun verify(pin: String): Boolean = runCatching {
        val saltText = store.getString("salt", null)
        val hashText = store.getString("hash", null)
        if (saltText == null || hashText == null) TheftGuardLegacyPin.verify(app, pin)
        else MessageDigest.isEqual(derive(pin, Base64.decode(saltText, Base64.NO_WRAP)),
            Base64.decode(hashText, Base64.NO_WRAP))
    }.getOrDefault(false)

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        // Uses 180000 iterations and a 256-bit output, and the PIN characters are cleared from the
        // spec even if derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 180_000, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
        finally { spec.clearPassword() }
    }

    fun deviceLockSettingsAuthorized(): Boolean = settingsAuthorized
}
