package com.calteria.cyrven.security.faceguard

import android.os.SystemClock
import com.google.mlkit.vision.face.Face
import java.security.SecureRandom

/**
 * Tracks one ML Kit face across frames and drives a motion challenge against its head yaw and
 * eye-open values. A change of tracking id resets the challenge; a frame without an id keeps the
 * current one.
 */
internal class FaceGuardLivenessEngine {
    private var trackingId: Int? = null
    private val motion = FaceGuardLivenessMotion()
    private val random = SecureRandom()

    data class Status(
        val passed: Boolean,
        val instruction: String,
        val progress: Float,
    )

    fun observe(face: Face) {
        val id = face.trackingId
        if (id != null && trackingId != null && id != trackingId) {
            reset()
        }
        if (id != null) {
            trackingId = id
        }
    }

    fun startChallenge(face: Face) {
        observe(face)
        motion.start(
            now = SystemClock.elapsedRealtime(),
            yaw = face.headEulerAngleY,
            left = face.leftEyeOpenProbability,
            right = face.rightEyeOpenProbability,
            blink = random.nextBoolean(),
            turnPositive = random.nextBoolean(),
        )
    }

    fun status(face: Face): Status {
        observe(face)
        val status = motion.observe(
            now = SystemClock.elapsedRealtime(),
            yaw = face.headEulerAngleY,
            left = face.leftEyeOpenProbability,
            right = face.rightEyeOpenProbability,
        )
        return Status(status.passed, status.instruction, status.progress)
    }

    fun reset() {
        trackingId = null
        motion.reset()
    }
}
