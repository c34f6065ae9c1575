package com.calteria.cyrven.faceguard

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.cos
import kotlin.math.sin

/** Camera frames and detector answers for the face guard tests: two different "faces" as images. */
object FaceGuardTestFrames {
    const val WIDTH = 640
    const val HEIGHT = 480

    /** The owner: smooth, large shapes inside the face box on a mid-gray background. */
    fun owner(): Bitmap = frame { x, y ->
        128.0 + 55.0 * sin(x / 11.0) * cos(y / 15.0) + 25.0 * sin((x + 2.0 * y) / 23.0)
    }

    /** Another person: fine diagonal texture of a different scale and direction. */
    fun stranger(): Bitmap = frame { x, y ->
        128.0 + 50.0 * sin((3.0 * x - y) / 3.0) + 30.0 * cos(y / 4.0)
    }

    private fun frame(face: (Double, Double) -> Double): Bitmap {
        val pixels = IntArray(WIDTH * HEIGHT) { index ->
            val x = index % WIDTH
            val y = index / WIDTH
            val v = if (x in 200 until 440 && y in 120 until 400) face(x.toDouble(), y.toDouble()) else 120.0
            val g = v.toInt().coerceIn(0, 255)
            (0xFF shl 24) or (g shl 16) or (g shl 8) or g
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    }

    /** One detected face: box, landmarks, head angles and eye-open probabilities. */
    fun face(yaw: Float = 0f, eyesOpen: Float? = 0.95f, trackingId: Int = 1): Face = Face(
        boundingBox = Rect(220, 140, 420, 380),
        trackingId = trackingId,
        headEulerAngleX = 0f,
        headEulerAngleY = yaw,
        headEulerAngleZ = 0f,
        leftEyeOpenProbability = eyesOpen,
        rightEyeOpenProbability = eyesOpen,
        landmarks = listOf(
            FaceLandmark(FaceLandmark.LEFT_EYE, PointF(280f, 220f)),
            FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(360f, 220f)),
            FaceLandmark(FaceLandmark.NOSE_BASE, PointF(320f, 270f)),
            FaceLandmark(FaceLandmark.MOUTH_LEFT, PointF(295f, 310f)),
            FaceLandmark(FaceLandmark.MOUTH_RIGHT, PointF(345f, 310f)),
        ),
    )
}
