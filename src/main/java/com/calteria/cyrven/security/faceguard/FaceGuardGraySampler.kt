/*
 * Produces a 112×112 grayscale patch from an 8-bit luma plane. Each output pixel is mapped through
 * the alignment mapping to a source point, and FaceGuardAlignment.toSensor then turns that point
 * into sensor coordinates for the given rotation. The four surrounding luma bytes are bilinearly
 * blended, and the result is stretched from video range to 0..255.
 */
package com.calteria.cyrven.security.faceguard

import java.nio.ByteBuffer
import kotlin.math.floor

internal object FaceGuardGraySampler {
    fun sample(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotation: Int,
        map: FaceGuardAlignment.Mapping,
    ): FloatArray {
        require(width > 1 && height > 1 && pixelStride > 0 && rowStride >= width * pixelStride)
        val base = buffer.position()
        val limit = buffer.limit()
        val size = 112
        fun value(x: Int, y: Int): Float {
            require(x in 0 until width && y in 0 until height)
            // Offsets are taken from the buffer's current position, and absolute get leaves that
            // position unchanged.
            val at = y * rowStride + base + x * pixelStride
            // A mapped point outside the image or buffer throws IllegalArgumentException instead
            // of being clamped.
            require(at in base until limit)
            return (buffer.get(at).toInt() and 0xff).toFloat()
        }
        // The index is row-major, so index 113 is output x=1, y=1.
        return FloatArray(size * size) { index ->
            val point = map.source((index % size).toFloat(), (index / size).toFloat())
            val source = FaceGuardAlignment.toSensor(point.x, point.y, width, height, rotation)
            val x0 = floor(source.x).toInt()
            val y0 = floor(source.y).toInt()
            val dx = source.x - x0
            val dy = source.y - y0
            // Right and lower neighbours are clamped to the last column and row, so at the edge a
            // pixel is blended with itself.
            val top = value(x0, y0) * (1f - dx) + value(minOf(x0 + 1, width - 1), y0) * dx
            val bottom = value(x0, minOf(y0 + 1, height - 1)) * (1f - dx) + value(minOf(x0 + 1, width - 1), minOf(y0 + 1, height - 1)) * dx
            // Bilinear luma, expanded from video range (16..235) to full range.
            (1.1643835f * ((top * (1f - dy) + bottom * dy) - 16f)).coerceIn(0f, 255f)
        }
    }
}
