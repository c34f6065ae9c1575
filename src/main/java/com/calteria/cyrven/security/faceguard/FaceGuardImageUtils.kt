/*
 * Turns a detected face into crops, either from a camera frame or from a bitmap. The landmark path
 * builds a FaceGuardAlignment.Mapping from ML Kit landmarks that sends each pixel of a 112x112
 * output back to a source coordinate. YUV frames are then sampled by FaceGuardGraySampler from the
 * first (luma) plane; other formats become an upright RGB bitmap that is resampled bilinearly and
 * converted to gray. The rectangle path pads the detector box, optionally counter-rotates it by
 * the roll angle and takes a centered square. Intermediate bitmaps are recycled, while
 * caller-supplied bitmaps are left alone.
 */
package com.calteria.cyrven.security.faceguard

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.abs
import kotlin.math.floor

internal object FaceGuardImageUtils {
    private fun Face.mappingLandmark(type: Int): FaceGuardAlignment.Point? {
        val landmark = getLandmark(type) ?: return null
        val position = landmark.position ?: return null
        return FaceGuardAlignment.Point(position.x, position.y)
    }

    /**
     * Both eyes and the nose base are required. The mouth is the midpoint of the two corners, or
     * MOUTH_BOTTOM if either corner is missing. From version 360 a mouth point is required and
     * passed on; below 360 it is dropped even when found.
     */
    private fun Face.mapping(version: Int): FaceGuardAlignment.Mapping? {
        val leftEye = mappingLandmark(FaceLandmark.LEFT_EYE) ?: return null
        val rightEye = mappingLandmark(FaceLandmark.RIGHT_EYE) ?: return null
        val nose = mappingLandmark(FaceLandmark.NOSE_BASE) ?: return null
        val leftMouth = mappingLandmark(FaceLandmark.MOUTH_LEFT)
        val rightMouth = mappingLandmark(FaceLandmark.MOUTH_RIGHT)
        val mouth = if (leftMouth != null && rightMouth != null) {
            FaceGuardAlignment.Point(
                x = (leftMouth.x + rightMouth.x) / 2f,
                y = (leftMouth.y + rightMouth.y) / 2f,
            )
        } else {
            mappingLandmark(FaceLandmark.MOUTH_BOTTOM)
        }
        if (version >= 360 && mouth == null) {
            return null
        }
        return FaceGuardAlignment.fromEyes(
            a = leftEye,
            b = rightEye,
            lower = nose,
            mouth = if (version >= 360) mouth else null,
        )
    }

    /**
     * Returns the aligned 112x112 identity crop as grayscale values, or null when
     * landmarks are missing or the aligned face does not fit inside the frame.
     */
    fun cropIdentityGray(
        image: ImageProxy,
        face: Face,
        rotation: Int,
        version: Int,
    ): FloatArray? {
        val mapping = face.mapping(version) ?: return null
        // The mapping works in upright coordinates, so a 90 or 270 rotation swaps the dimensions:
        // a 640x480 frame at 90 is checked as 480x640. The sampler still receives the raw size
        // plus the rotation.
        val width = if (rotation % 180 == 0) image.width else image.height
        val height = if (rotation % 180 == 0) image.height else image.width
        if (!mapping.fits(width, height)) {
            return null
        }
        if (image.format == ImageFormat.YUV_420_888) {
            val plane = image.planes.firstOrNull() ?: return null
            // duplicate() gives the sampler its own position and limit over the shared plane
            // bytes, so reading does not move the ImageProxy's buffer.
            return FaceGuardGraySampler.sample(
                buffer = plane.buffer.duplicate(),
                width = image.width,
                height = image.height,
                rowStride = plane.rowStride,
                pixelStride = plane.pixelStride,
                rotation = rotation,
                map = mapping,
            )
        }
        // Any non-YUV format goes through a rotated RGB copy and the bitmap crop; both bitmaps are
        // recycled in the finally blocks, even on an early null return.
        val upright = toUprightRgbBitmap(image, rotation)
        try {
            val identity = cropIdentityFace(upright, face, version) ?: return null
            try {
                val pixels = IntArray(identity.width * identity.height)
                identity.getPixels(pixels, 0, identity.width, 0, 0, identity.width, identity.height)
                // The integer weights sum to 256, so pure white (255,255,255) maps to exactly
                // 255.0 and every value stays within 0..255.
                return FloatArray(pixels.size) { index ->
                    val color = pixels[index]
                    val red = (color shr 16) and 255
                    val green = (color shr 8) and 255
                    val blue = color and 255
                    ((red * 77) + (green * 150) + (blue * 29)) / 256f
                }
            } finally {
                identity.recycle()
            }
        } finally {
            upright.recycle()
        }
    }

    /**
     * The default version 170 is below 360, so the mouth landmark is ignored here.
     */
    fun cropIdentityFace(bitmap: Bitmap, face: Face, version: Int = 170): Bitmap? {
        val mapping = face.mapping(version) ?: return null
        if (!mapping.fits(bitmap.width, bitmap.height)) {
            return null
        }
        // Mapping the four output corners gives the source bounding box, so only that patch is
        // copied out of the bitmap.
        val corners = listOf(
            mapping.source(0f, 0f),
            mapping.source(111f, 0f),
            mapping.source(0f, 111f),
            mapping.source(111f, 111f),
        )
        val left = floor(corners.minOf { it.x }).toInt()
        val top = floor(corners.minOf { it.y }).toInt()
        // The +2 keeps the x+1 and y+1 bilinear neighbours inside the patch. For example, a
        // maximum x of 200.7 gives right 202, so columns up to 201 (floor plus one) are read.
        val right = corners.maxOf { it.x }.toInt() + 2
        val bottom = corners.maxOf { it.y }.toInt() + 2
        val patchWidth = right - left
        val pixels = IntArray(patchWidth * (bottom - top))
        bitmap.getPixels(pixels, 0, patchWidth, left, top, patchWidth, bottom - top)
        val out = IntArray(112 * 112)

        // Bilinearly interpolates one 8-bit channel from the 2x2 block whose top-left index is
        // value, then rounds with +0.5. For example, neighbours of 100 and 200 at fx 0.25 give 125
        // along the top row.
        fun channel(value: Int, fx: Float, fy: Float, shift: Int): Int {
            fun component(index: Int): Float = ((pixels[index] shr shift) and 0xFF).toFloat()
            val top = component(value) * (1f - fx) + component(value + 1) * fx
            val bottom = component(value + patchWidth) * (1f - fx) + component(value + patchWidth + 1) * fx
            return ((top * (1f - fy) + bottom * fy) + 0.5f).toInt().coerceIn(0, 255)
        }

        for (outY in 0 until 112) {
            for (outX in 0 until 112) {
                val point = mapping.source(outX.toFloat(), outY.toFloat())
                val x = floor(point.x).toInt() - left
                val y = floor(point.y).toInt() - top
                val r = channel(y * patchWidth + x, point.x - floor(point.x), point.y - floor(point.y), 16)
                val g = channel(y * patchWidth + x, point.x - floor(point.x), point.y - floor(point.y), 8)
                val b = channel(y * patchWidth + x, point.x - floor(point.x), point.y - floor(point.y), 0)
                // Alpha is forced to fully opaque; the red, green and blue channels share the same
                // source index and fractions.
                out[outY * 112 + outX] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(out, 112, 112, Bitmap.Config.ARGB_8888)
    }

    fun toUprightRgbBitmap(image: ImageProxy, rotation: Int = image.imageInfo.rotationDegrees): Bitmap {
        val raw = image.toBitmap()
        if (rotation == 0) return raw

        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        val rotated = Bitmap.createBitmap(
            raw,
            0,
            0,
            raw.width,
            raw.height,
            matrix,
            true,
        )
        // Bitmap.createBitmap may return the source itself, so raw is recycled only when a new
        // bitmap was made.
        if (rotated != raw) {
            raw.recycle()
        }
        return rotated
    }

    fun cropAlignedFace(
        bitmap: Bitmap,
        faceRect: Rect,
        rollDegrees: Float,
        paddingFraction: Float = 0.18f,
    ): Bitmap? {
        if (bitmap.width < 2 || bitmap.height < 2) return null

        val horizontalPadding = (faceRect.width() * paddingFraction).toInt()
        val verticalPadding = (faceRect.height() * paddingFraction).toInt()
        // Clamping keeps left and top inside the bitmap and right and bottom at least one pixel
        // beyond them, so the region is never empty.
        val left = (faceRect.left - horizontalPadding).coerceIn(0, bitmap.width - 1)
        val top = (faceRect.top - verticalPadding).coerceIn(0, bitmap.height - 1)
        val right = (faceRect.right + horizontalPadding).coerceIn(left + 1, bitmap.width)
        val bottom = (faceRect.bottom + verticalPadding).coerceIn(top + 1, bitmap.height)

        // Padded regions narrower or shorter than 52 pixels are rejected before any bitmap is
        // allocated.
        if (right - left < 52 || bottom - top < 52) return null

        var crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
        // Rolls under 1.2 degrees in magnitude skip rotation. Otherwise the crop is turned by
        // -roll with filtering, which enlarges its canvas.
        if (abs(rollDegrees) >= 1.2f) {
            val matrix = Matrix().apply { postRotate(-rollDegrees) }
            val rotated = Bitmap.createBitmap(
                crop,
                0,
                0,
                crop.width,
                crop.height,
                matrix,
                true,
            )
            // A full-size crop can be the caller's bitmap itself, so it is recycled only when it
            // is a separate intermediate.
            if (rotated != crop && crop !== bitmap) {
                crop.recycle()
            }
            crop = rotated
        }

        val side = minOf(crop.width, crop.height).coerceAtLeast(1)
        // For example, a 200x240 crop gives side 200, scaledSide 184, x 8 and y 28. The
        // coerceAtLeast(48) can exceed a small crop, and the safe sizes below trim that.
        val scaledSide = (side * 0.92f).toInt().coerceAtLeast(48)
        val x = ((crop.width - scaledSide) / 2).coerceAtLeast(0)
        val y = ((crop.height - scaledSide) / 2).coerceAtLeast(0)
        val safeWidth = minOf(scaledSide, crop.width - x)
        val safeHeight = minOf(scaledSide, crop.height - y)

        // The intermediate is released before returning null so that failures leave no extra
        // bitmap behind.
        if (safeWidth < 48 || safeHeight < 48) {
            if (crop !== bitmap) crop.recycle()
            return null
        }

        val square = Bitmap.createBitmap(crop, x, y, safeWidth, safeHeight)
        if (square != crop && crop !== bitmap) {
            crop.recycle()
        }
        return square
    }

    fun cropFace(
        bitmap: Bitmap,
        faceRect: Rect,
        paddingFraction: Float = 0.14f,
    ): Bitmap? {
        // Same as cropAlignedFace with no rotation and a smaller default padding.
        return cropAlignedFace(bitmap, faceRect, rollDegrees = 0f, paddingFraction = paddingFraction)
    }
}
