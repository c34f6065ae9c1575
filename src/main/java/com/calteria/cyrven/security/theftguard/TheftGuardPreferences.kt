/*
 * Keeps theft-guard state in a private SharedPreferences file: a salted PBKDF2 hash of a numeric
 * PIN, the enabled and enrollment flags, and the current alarm with its reason and time. savePin
 * writes the salt and hash in one edit, and verifyPin recomputes the hash from the stored salt.
 * Every write uses apply(), so new values are visible in memory at once while the disk write runs
 * in the background.
 */
package com.calteria.cyrven.security.theftguard

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class TheftGuardPreferences(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both keys must exist; if only one is present, no PIN is reported.
     */
    fun hasPin(): Boolean = prefs.contains(KEY_PIN_SALT) && prefs.contains(KEY_PIN_HASH)

    fun savePin(pin: String) {
        // The range is inclusive, so "123" throws IllegalArgumentException and "1234" passes.
        require(pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH) {
            "Antivix parolası $MIN_PIN_LENGTH-$MAX_PIN_LENGTH haneli olmalıdır."
        }
        // Char.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
        require(pin.all { it.isDigit() }) {
            "Antivix parolası yalnızca rakamlardan oluşmalıdır."
        }

        // A new random salt is made on every save, so saving the same PIN twice stores different
        // hashes, and the new pair replaces the old one.
        val salt = ByteArray(SALT_SIZE_BYTES)
        SecureRandom().nextBytes(salt)
        val hashedPin = derivePinHash(pin, salt)
        // NO_WRAP keeps each value on one line, and verifyPin decodes with the same flag.
        prefs.edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hashedPin, Base64.NO_WRAP))
            .apply()
    }

    fun verifyPin(pin: String): Boolean {
        val encodedSalt = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val encodedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        // Malformed Base64 or a missing PBKDF2 provider makes the result false instead of
        // throwing.
        return runCatching {
            val salt = Base64.decode(encodedSalt, Base64.NO_WRAP)
            val expectedHash = Base64.decode(encodedHash, Base64.NO_WRAP)
            val actualHash = derivePinHash(pin, salt)
            // MessageDigest.isEqual checks the whole array and does not stop at the first
            // differing byte.
            MessageDigest.isEqual(expectedHash, actualHash)
        }.getOrDefault(false)
    }

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun isBiometricEnrollmentStepCompleted(): Boolean =
        prefs.getBoolean(KEY_BIOMETRIC_ENROLLMENT_STEP_COMPLETED, false)

    fun setBiometricEnrollmentStepCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENROLLMENT_STEP_COMPLETED, completed).apply()
    }

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isAlarmActive(): Boolean = prefs.getBoolean(KEY_ALARM_ACTIVE, false)

    /**
     * Flag, reason and timestamp go in one edit, so all three are applied together.
     */
    fun markThreat(reason: String) {
        prefs.edit()
            .putBoolean(KEY_ALARM_ACTIVE, true)
            .putString(KEY_LAST_THREAT_REASON, reason)
            .putLong(KEY_LAST_THREAT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * last_threat_at is kept, so lastThreatAt still returns the time of the previous alarm.
     */
    fun clearThreat() {
        prefs.edit()
            .putBoolean(KEY_ALARM_ACTIVE, false)
            .remove(KEY_LAST_THREAT_REASON)
            .apply()
    }

    fun lastThreatReason(): String? = prefs.getString(KEY_LAST_THREAT_REASON, null)

    /**
     * Returns 0 if no threat was ever marked.
     */
    fun lastThreatAt(): Long = prefs.getLong(KEY_LAST_THREAT_AT, 0L)

    /**
     * Clears every key, including the PIN salt and hash, so hasPin becomes false.
     */
    fun clearConfiguration() {
        prefs.edit().clear().apply()
    }

    // PBKDF2 derivation; the password copy held by the spec is wiped afterwards.
    private fun derivePinHash(pin: String, salt: ByteArray): ByteArray {
        // A 256-bit key length gives a 32-byte result.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_SIZE_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }

    companion object {
        private const val PREFS_NAME = "antivix_theft_guard"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_BIOMETRIC_ENROLLMENT_STEP_COMPLETED = "biometric_enrollment_step_completed"
        private const val KEY_ALARM_ACTIVE = "alarm_active"
        private const val KEY_LAST_THREAT_REASON = "last_threat_reason"
        private const val KEY_LAST_THREAT_AT = "last_threat_at"
        /**
         * verifyPin derives with the current constants, so changing the iteration count or hash
         * size makes every stored PIN fail to verify.
         */
        private const val PBKDF2_ITERATIONS = 180_000
        private const val HASH_SIZE_BITS = 256
        private const val SALT_SIZE_BYTES = 24
        /**
         * These bounds are public and are also used in savePin's error message.
         */
        const val MIN_PIN_LENGTH = 4
        const val MAX_PIN_LENGTH = 12
    }
}
