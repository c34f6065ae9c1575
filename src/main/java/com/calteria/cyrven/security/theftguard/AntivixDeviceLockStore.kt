/*
 * Stores a numeric lock code as a salted PBKDF2 hash in private shared preferences, along with the
 * voice-lock flag, the owner-locked flag and a last error message. Locking takes two steps.
 * issueLockRequest stores a random one-time token bound to a 10-second elapsed-time window and the
 * current boot count. consumeLockRequest sets owner_locked only when that token comes back in
 * time, within the same boot. clearLock resets the flag, and the code is written only through the
 * two checked save paths.
 */
package com.calteria.cyrven.security.theftguard

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AntivixDeviceLockStore internal constructor(
    context: Context,
    private val elapsed: () -> Long,
    private val bootValue: () -> Int,
) {
    private val app = context.applicationContext

    private val prefs = app.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Binds elapsed to elapsedRealtime, which counts from boot, and bootValue to the global
     * BOOT_COUNT setting, falling back to -1 when that setting is absent.
     */
    constructor(context: Context) : this(
        context = context,
        elapsed = { SystemClock.elapsedRealtime() },
        bootValue = {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1,
            )
        },
    )

    /**
     * Voice locking counts as enabled only while a code is stored, whatever the flag says.
     */
    fun enabled(): Boolean = prefs.getBoolean(
        "voice_enabled",
        false,
    ) && hasCode()

    fun hasCode(): Boolean = prefs.contains("salt") &&
            prefs.contains("hash")

    /**
     * Enabling without a stored code throws IllegalArgumentException, while disabling is always
     * accepted. A failed synchronous commit throws IllegalStateException.
     */
    fun setEnabled(value: Boolean) {
        require(
            !value ||
                    hasCode(),
        )
        check(
            prefs.edit()
                .putBoolean(
                    "voice_enabled",
                    value,
                )
                .commit(),
        )
    }

    fun saveCode(
        code: String,
        auth: TheftGuardRecoveryAuth,
    ) {
        // Public sarıcı ayarlar için yetkiyi doğrular.
        check(
            auth.deviceLockSettingsAuthorized(),
        )
        writeLockCode(
            code,
            false,
        )
    }

    /**
     * Allowed only while AntivixUnlockedSettingsV38 approves. writeLockCode checks that condition
     * a second time just before committing.
     */
    internal fun saveCodeFromUnlockedSettings(
        code: String,
    ) {
        check(
            AntivixUnlockedSettingsV38.allowed(
                app,
            ),
        )
        writeLockCode(
            code,
            true,
        )
    }

    private fun writeLockCode(
        code: String,
        requireUnlocked: Boolean = false,
    ) {
        // The code must be 4 to 12 characters from '0' to '9'. For example, "0420" passes, while
        // "123" or "12a4" throw.
        require(
            code.length in 4 .. 12 &&
                    code.all { it in '0' .. '9' },
        )
        // A fresh 24-byte salt on every save makes the same code hash differently each time.
        val salt = ByteArray(24).also(SecureRandom()::nextBytes)
        // Salt and hash go into one edit that also drops any outstanding lock request, so an
        // earlier token does not survive a new code.
        val committed = prefs.edit()
            .putString(
                "salt",
                Base64.encodeToString(
                    salt,
                    Base64.NO_WRAP,
                ),
            )
            .putString(
                "hash",
                Base64.encodeToString(
                    derive(
                        code,
                        salt,
                    ),
                    Base64.NO_WRAP,
                ),
            )
            .remove("pending")
        // The condition is checked again after the slow key derivation. If an alarm or lock
        // started in the meantime, the write stops before anything is committed.
        check(
            !requireUnlocked ||
                    AntivixUnlockedSettingsV38.allowed(
                        app,
                    ),
        )
        check(
            committed.commit(),
        )
    }

    // Herhangi bir hatada false döner.
    fun verifyCode(
        code: String,
    ): Boolean = runCatching {
        // A missing stored code or malformed input returns false before any hashing is done.
        if (
            !hasCode()
        ) {
            return false
        }

        if (
            code.length !in 4 .. 12 ||
            !code.all {
                it in '0' .. '9'
            }
        ) {
            return false
        }

        val salt = Base64.decode(
            prefs.getString(
                "salt",
                "",
            ).orEmpty(),
            Base64.NO_WRAP,
        )

        val expected = Base64.decode(
            prefs.getString(
                "hash",
                "",
            ).orEmpty(),
            Base64.NO_WRAP,
        )

        // MessageDigest.isEqual compares the whole arrays, without stopping at the first differing
        // byte.
        MessageDigest.isEqual(
            derive(
                code,
                salt,
            ),
            expected,
        )
    }.getOrDefault(false)

    private fun boot(): Int = bootValue()

    /**
     * Runs under the companion lock, which is shared by every store instance, so issuing and
     * consuming never interleave. It throws if voice lock is not enabled.
     */
    fun issueLockRequest(): String = synchronized(lock) {
        check(enabled())
        val token = ByteArray(24).also(SecureRandom()::nextBytes)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // The token expires 10,000 ms of elapsed time later and is tied to the current boot count.
        // A newer request overwrites the previous token.
        check(
            prefs.edit()
                .putString("pending", token)
                .putLong(
                    "pending_until",
                    elapsed() + 10_000,
                )
                .putInt(
                    "pending_boot",
                    boot(),
                )
                .commit(),
        )
        token
    }

    /**
     * Example: a token issued at elapsed 50,000 is accepted up to 59,999 and rejected from 60,000
     * on, or after a reboot.
     */
    fun consumeLockRequest(token: String): Boolean = synchronized(lock) {
        val expected = prefs.getString("pending", null)
            ?: return false
        // The defaults -2 and 0 make missing fields fail. -2 differs from the default supplier's
        // -1 fallback, and any elapsed value is at least 0.
        if (
            !enabled() ||
            token.isEmpty() ||
            !MessageDigest.isEqual(
                token.toByteArray(),
                expected.toByteArray(),
            ) ||
            boot() != prefs.getInt(
                "pending_boot",
                -2,
            ) ||
            elapsed() >= prefs.getLong(
                "pending_until",
                0,
            )
        ) {
            return false
        }
        // On success the token is removed, so it works only once, and the method returns the
        // commit result.
        prefs.edit()
            .remove("pending")
            .putBoolean(
                "owner_locked",
                true,
            )
            .commit()
    }

    fun isLocked(): Boolean = prefs.getBoolean(
        "owner_locked",
        false,
    )

    /**
     * Unlocking also discards any pending token, so that token cannot lock the device again.
     */
    fun clearLock() {
        check(
            prefs.edit()
                .putBoolean(
                    "owner_locked",
                    false,
                )
                .remove("pending")
                .commit(),
        )
    }

    /**
     * Written with apply, which saves in the background and reports no failure.
     */
    fun setError(message: String) {
        prefs.edit()
            .putString(
                "last_error",
                message,
            )
            .apply()
    }

    fun lastError(): String? = prefs.getString(
        "last_error",
        null,
    )

    /**
     * Runs PBKDF2 with HMAC-SHA256 for 180,000 iterations and a 32-byte output. The key length is
     * given in bits, hence HASH_BYTES * 8.
     */
    private fun derive(
        code: String,
        salt: ByteArray,
    ): ByteArray {
        val chars = code.toCharArray()
        val spec = PBEKeySpec(
            chars,
            salt,
            HASH_ITERATIONS,
            HASH_BYTES * 8,
        )
        return try {
            SecretKeyFactory.getInstance(
                "PBKDF2WithHmacSHA256",
            )
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the spec's copy of the code even when key generation throws.
            spec.clearPassword()
        }
    }

    companion object {
        const val STORE = "antivix_device_lock_v22"

        const val ACTION_LOCK = "com.calteria.cyrven.theftguard.OWNER_LOCK_V22"

        const val EXTRA_REQUEST = "owner_lock_request_v22"

        private const val HASH_ITERATIONS = 180_000

        private const val HASH_BYTES = 32

        private val lock = Any()
    }
}
