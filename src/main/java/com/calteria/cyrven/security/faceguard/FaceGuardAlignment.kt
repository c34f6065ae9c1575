/*
 * Builds an affine mapping from a 112-pixel aligned face crop back to source image coordinates,
 * using two eye points and optional lower and mouth landmarks. fromEyes rejects geometry that is
 * non-finite, too small or implausible, and returns a Mapping. That Mapping's source method places
 * the eye midpoint at crop (56, 36). fits checks that the whole crop lands inside the image.
 * toSensor converts points for the four right-angle rotations.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.abs
import kotlin.math.sqrt

internal object FaceGuardAlignment {
    const val SIZE = 112
    data class Point(val x: Float, val y: Float)
    fun fromEyes(
        a: Point,
        b: Point,
        lower: Point? = null,
        mouth: Point? = null
    ): Mapping? {
        /**
         * Any NaN or infinite coordinate, including in the optional landmarks, makes the whole
         * alignment null.
         */
        if (listOfNotNull(a, b, lower, mouth).any { !it.x.isFinite() || !it.y.isFinite() }) return null
        val rawEyeX = b.x - a.x
        val rawEyeY = b.y - a.y
        val scale = sqrt((rawEyeX * rawEyeX + rawEyeY * rawEyeY).toDouble()).toFloat()
        /**
         * scale is the eye distance; eyes closer than 20 source pixels are rejected.
         */
        if (scale < 20f) return null
        val centerX = (a.x + b.x) / 2f
        val centerY = (a.y + b.y) / 2f

        // Orient the eye axis so that the lower landmark lies on the positive side.
        var eyeX: Float
        var eyeY: Float
        if (lower != null) {
            // This is the cross product of the eye vector with the centre-to-lower offset. Its
            // sign says which side of the eye line the lower landmark is on. A magnitude below
            // 0.12·scale² means the landmark sits too close to that line.
            val signedArea = rawEyeX * (lower.y - centerY) - rawEyeY * (lower.x - centerX)
            if (abs(signedArea) < scale * scale * 0.12f) return null
            if (signedArea < 0f) {
                eyeX = -rawEyeX; eyeY = -rawEyeY
            } else {
                eyeX = rawEyeX; eyeY = rawEyeY
            }
        } else {
            // Without a lower landmark, the axis is made to point towards positive x.
            if (rawEyeX < 0f) {
                eyeX = -rawEyeX; eyeY = -rawEyeY
            } else {
                if (abs(rawEyeX) < 0.001f) return null
                eyeX = rawEyeX; eyeY = rawEyeY
            }
        }
        /**
         * The default vertical axis is the eye axis turned by 90 degrees, with the same 48 crop
         * pixels per eye distance.
         */
        var yx = -eyeY / 48f
        var yy = eyeX / 48f
        if (mouth != null) {
            val ux = eyeX / scale
            val uy = eyeY / scale
            val px = mouth.x - centerX
            val py = mouth.y - centerY
            val forward = px * ux + py * uy
            val up = -px * uy + py * ux
            // The mouth must lie 0.48 to 1.30 eye distances perpendicular to the eye line and
            // within 0.45 along it. For example, eyes 100 apart with the mouth 90 below the centre
            // give up = 0.9, which is accepted.
            if (up / scale !in 0.48f..1.30f || abs(forward) / scale > 0.45f) return null
            // The mouth then defines the vertical axis, so it lands 44 crop rows below the eye
            // row, at crop y 80.
            yx = px / 44f
            yy = py / 44f
        }
        return Mapping(centerX, centerY, eyeX / 48f, eyeY / 48f, yx, yy)
    }

    /**
     * Throws for any rotation other than 0, 90, 180 and 270.
     */
    fun toSensor(x: Float, y: Float, width: Int, height: Int, rotation: Int): Point = when (rotation) {
        0 -> Point(x, y)
        90 -> Point(y, height - 1f - x)
        180 -> Point(width - 1f - x, height - 1f - y)
        270 -> Point(width - 1f - y, x)
        else -> error("Geçersiz kamera yönü.")
    }

    class Mapping(
        private val centerX: Float,
        private val centerY: Float,
        private val xx: Float,
        private val xy: Float,
        private val yx: Float,
        private val yy: Float
    ) {
        // Maps a point of the aligned crop back to source image coordinates.
        fun source(x: Float, y: Float): Point {
            // The eyes map to crop x 32 and 80. For example, eyes at (100,100) and (196,100) give
            // xx = 2, so crop (32,36) maps to (100,100).
            val eyeIndex = x - 56f
            val verticalIndex = y - 36f
            return Point(
                centerX + eyeIndex * xx + verticalIndex * yx,
                centerY + eyeIndex * xy + verticalIndex * yy
            )
        }

        /**
         * All four corners must map to coordinates of at least zero and strictly below width-1 and
         * height-1.
         */
        fun fits(width: Int, height: Int): Boolean = listOf(
            source(0f, 0f),
            source((SIZE - 1).toFloat(), 0f),
            source(0f, (SIZE - 1).toFloat()),
            source((SIZE - 1).toFloat(), (SIZE - 1).toFloat())
        ).all { it.x >= 0f && it.y >= 0f && it.x < width - 1f && it.y < height - 1f }
    }
}
