/*
 * Turns a face crop, either a bitmap or a square grayscale array, into a 64×64 luminance grid and
 * passes it to FaceGuardLocalFeatures: extract when no descriptor version is given,
 * extractForVerification otherwise. Bitmaps are scaled by the platform, while gray arrays are
 * resampled bilinearly here. The class holds no state, so close does nothing.
 */
package com.calteria.cyrven.security.faceguard

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.min

/** Local-only deterministic descriptor extractor. No network, cache, or image persistence. */
class FaceGuardLocalDescriptorEngine(@Suppress("UNUSED_PARAMETER") context: Context) : AutoCloseable {
    fun embed(faceCrop: Bitmap): FloatArray = embed(faceCrop, null)

    fun embed(faceCrop: Bitmap, descriptorVersion: Int?): FloatArray {
        // A scaled copy is made only when the crop is not already 64×64, and the finally block
        // recycles only that copy, never the caller's bitmap.
        val source = if (faceCrop.width == 64 && faceCrop.height == 64) faceCrop else Bitmap.createScaledBitmap(faceCrop, 64, 64, true)
        try {
            val pixels = IntArray(64 * 64)
            source.getPixels(pixels, 0, 64, 0, 0, 64, 64)
            val gray = FloatArray(pixels.size) {
                val c = pixels[it]
                // Standard luma weights over the red, green and blue bytes; alpha is ignored.
                0.299f * ((c shr 16) and 255) + .587f * ((c shr 8) and 255) + .114f * (c and 255)
            }
            return if (descriptorVersion == null) {
                FaceGuardLocalFeatures.extract(gray)
            } else {
                FaceGuardLocalFeatures.extractForVerification(gray, descriptorVersion)
            }
        } finally { if (source !== faceCrop) source.recycle() }
    }

    /** Bilinearly resamples a square grayscale image (side ≥ 64) to 64×64 before extraction. */
    fun embedGray(gray: FloatArray, descriptorVersion: Int? = null): FloatArray {
        val side = kotlin.math.sqrt(gray.size.toDouble()).toInt()
        // Non-square arrays, or sides under 64, throw IllegalArgumentException.
        require(side * side == gray.size && side >= 64)
        val scaled = FloatArray(64 * 64) { i ->
            val x = ((i % 64 + .5f) * side / 64f) - .5f
            val y = ((i / 64 + .5f) * side / 64f) - .5f
            val x0 = x.toInt().coerceIn(0, side - 1); val y0 = y.toInt().coerceIn(0, side - 1)
            // Clamping to side - 1 makes samples on the last row or column reuse the border pixel.
            val x1 = min(side - 1, x0 + 1); val y1 = min(side - 1, y0 + 1)
            val tx = x - x0; val ty = y - y0
            (gray[y0*side+x0] * (1 - tx) + gray[y0*side+x1] * tx) * (1 - ty) +
                (gray[y1*side+x0] * (1 - tx) + gray[y1*side+x1] * tx) * ty
        }
        return if (descriptorVersion == null) {
            FaceGuardLocalFeatures.extract(scaled)
        } else {
            FaceGuardLocalFeatures.extractForVerification(scaled, descriptorVersion)
        }
    }

    override fun close() {}
}
