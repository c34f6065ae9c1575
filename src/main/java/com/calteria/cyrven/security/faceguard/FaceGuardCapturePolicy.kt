/*
 * Screens head pose for capture and sorts yaw into enrollment pose buckets. The yaw limit is 30
 * degrees when enrolling and 35 otherwise, pitch is limited to 30, and roll only has to be finite.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.abs

internal object FaceGuardCapturePolicy {
    fun usablePose(yaw: Float, pitch: Float, roll: Float, enrolling: Boolean): Boolean {
        val yawLimit = if (enrolling) 30f else 35f
        return yaw.isFinite() && pitch.isFinite() && roll.isFinite() &&
            abs(yaw) <= yawLimit && abs(pitch) <= 30f
    }

    fun bucket(yaw: Float): FaceGuardEnrollmentSession.Pose? = when {
        !yaw.isFinite() -> null
        // A yaw of exactly ±8 falls into CENTER because this branch is tested first; a yaw beyond
        // ±30 gives null.
        abs(yaw) <= 8f -> FaceGuardEnrollmentSession.Pose.CENTER
        yaw in -30f..-8f -> FaceGuardEnrollmentSession.Pose.NEGATIVE_SIDE
        yaw in 8f..30f -> FaceGuardEnrollmentSession.Pose.POSITIVE_SIDE
        else -> null
    }
}
