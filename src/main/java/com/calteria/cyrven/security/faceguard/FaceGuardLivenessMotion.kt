package com.calteria.cyrven.security.faceguard

import kotlin.math.abs

/** Small bounded liveness challenge; any invalid transition fails closed and resets. */
class FaceGuardLivenessMotion {
    enum class Challenge { BLINK, TURN }
    data class Status(val passed: Boolean, val instruction: String, val progress: Float)

    private var challenge: Challenge? = null
    private var startedAt = 0L
    private var baseline = 0f
    private var direction = 1f
    private var openAt: Long? = null
    private var closedAt: Long? = null
    private var turnedAt: Long? = null
    private var done = false
    fun active(): Boolean = challenge != null

    fun start(
        now: Long,
        yaw: Float,
        left: Float?,
        right: Float?,
        blink: Boolean,
        turnPositive: Boolean
    ) {
        if (active()) return // A running challenge is never restarted.
        reset()
        startedAt = now
        baseline = yaw
        val eyesOpen = left != null && right != null && left.isFinite() && right.isFinite() &&
            left >= .67f && right >= .67f && abs(yaw) <= 18f
        challenge = if (blink && eyesOpen) Challenge.BLINK else Challenge.TURN // Closed/noisy eyes cannot start blink.
        direction = when {
            abs(yaw) > 18f -> if (yaw > 0) -1f else 1f // Large initial yaw: turn back toward center.
            else -> if (turnPositive) 1f else -1f // Seeded only from approximately neutral geometry.
        }
    }

    fun observe(now: Long, yaw: Float, left: Float?, right: Float?): Status {
        // A clock that goes backwards, a prompt older than 8 s or a non-finite yaw clears the
        // challenge; later calls return the idle status until start runs again.
        if (!nowValid(now) || !yaw.isFinite()) { reset(); return Status(false, "Yüz yeniden kontrol ediliyor.", 0f) }
        return when (challenge) {
            Challenge.BLINK -> {
                val usable = left != null && right != null && left.isFinite() && right.isFinite() && abs(yaw) <= 18f
                // Eye values count only when both are finite and |yaw| ≤ 18; any other frame
                // leaves the blink state unchanged.
                if (usable && left!! >= .67f && right!! >= .67f) {
                    // A closure lasting 70–900 ms, reopened at least 170 ms after start, counts as a blink.
                    closedAt?.takeIf { now - it in 70L..900L && now - startedAt >= 170L }?.let { done = true }
                    // A closure that did not count as a blink is discarded and the open phase restarts.
                    if (closedAt != null && !done) { openAt = now; closedAt = null }
                    else if (openAt == null) openAt = now
                } else if (usable && left!! <= .34f && right!! <= .34f && openAt != null &&
                    now - openAt!! >= 60L && closedAt == null) closedAt = now
                Status(done, if (done) "Canlılık doğrulandı." else "Bir kez göz kırpın.", if (done) 1f else if (closedAt != null) .75f else if (openAt != null) .30f else .10f)
            }
            Challenge.TURN -> {
                // Multiplying by direction lets one threshold serve both sides: with direction -1,
                // baseline 20 and yaw 10, delta is 10, which passes the 8° test.
                val delta = (yaw - baseline) * direction
                if (delta >= 8f && turnedAt == null && now - startedAt >= 80L) turnedAt = now
                // Once the turn is recorded, the head must come back within 4° of baseline, no
                // sooner than 80 ms later.
                if (turnedAt != null && now - turnedAt!! >= 80L && abs(yaw - baseline) <= 4f) done = true
                // Progress is capped at .60 until the turn registers; for example, delta 4 gives
                // .50.
                Status(done, if (done) "Canlılık doğrulandı." else if (turnedAt != null) "Başınızı önceki konumuna getirin." else if (direction > 0) "Başınızı hafifçe sola çevirin." else "Başınızı hafifçe sağa çevirin.", if (done) 1f else if (turnedAt != null) .75f else (delta / 8f).coerceIn(0f, .60f))
            }
            null -> Status(false, "Yüz doğrulanıyor…", 0f)
        }
    }

    /** Bound the prompt window to 8 s after the challenge started. */
    private fun nowValid(now: Long): Boolean = challenge == null || (now >= startedAt && now - startedAt <= 8_000L)

    fun reset() { challenge = null; startedAt = 0L; baseline = 0f; openAt = null; closedAt = null; turnedAt = null; done = false }
}
