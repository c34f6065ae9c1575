// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
// serves: only the members this app calls. It detects nothing itself: for each frame it returns
// the faces the caller or a test gave it for that frame (FaceDetection.setFaces), else none.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Detects nothing, unlike ML Kit, which runs a face model: process returns an already completed
 * task holding the list setFaces stored for that exact Image object, matched by identity, or an
 * empty list.
 */
object FaceDetection {
    private val answers: MutableMap<Image, List<Face>> = Collections.synchronizedMap(IdentityHashMap())

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)

    /** The faces the detector reports for this frame; a frame given none has no face. */
    @JvmStatic
    fun setFaces(frame: Image, faces: List<Face>) {
        answers[frame] = faces.toList()
    }

    /**
     * Removing the entry means a frame's faces are reported only once, so processing the same
     * Image again gives no faces, where ML Kit would detect them again.
     */
    internal fun facesFor(frame: Image): List<Face> = answers.remove(frame).orEmpty()
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) : Closeable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> =
        if (closed) {
            Task.forException(IllegalStateException("This detector is already closed!"))
        } else {
            Task.forResult(FaceDetection.facesFor(image.mediaImage))
        }

    override fun close() {
        closed = true
    }
}

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val contourMode: Int,
    val classificationMode: Int,
    val minFaceSize: Float,
    val trackingEnabled: Boolean,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var contourMode = CONTOUR_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f
        private var tracking = false

        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int): Builder = apply { landmarkMode = mode }
        fun setContourMode(mode: Int): Builder = apply { contourMode = mode }
        fun setClassificationMode(mode: Int): Builder = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float): Builder = apply { minFaceSize = size }
        fun enableTracking(): Builder = apply { tracking = true }
        fun build(): FaceDetectorOptions =
            FaceDetectorOptions(performanceMode, landmarkMode, contourMode, classificationMode, minFaceSize, tracking)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class Face(
    val boundingBox: Rect,
    val trackingId: Int? = null,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
    landmarks: List<FaceLandmark> = emptyList(),
) {
    private val landmarks = landmarks.toList()

    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val MOUTH_BOTTOM = 0
        const val LEFT_CHEEK = 1
        const val LEFT_EAR = 3
        const val LEFT_EYE = 4
        const val MOUTH_LEFT = 5
        const val NOSE_BASE = 6
        const val RIGHT_CHEEK = 7
        const val RIGHT_EAR = 9
        const val RIGHT_EYE = 10
        const val MOUTH_RIGHT = 11
    }
}
