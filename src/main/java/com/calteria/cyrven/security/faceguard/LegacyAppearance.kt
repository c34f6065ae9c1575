/*
 * Turns a 64×64 row-major grayscale face into a 1024-value unit-length descriptor. It rejects
 * low-contrast input and smooths the image with a 3×3 binomial blur. Each pixel is then normalized
 * against its 11×11 neighbourhood using integral images. Finally, 2×2 blocks are averaged down to
 * 32×32 and the result is L2-normalized, with both rejection paths throwing through require.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Extracts a normalized 32x32 appearance descriptor from a 64x64 grayscale face. */
internal object LegacyAppearance {
    private const val DIMENSION = 1024

    private const val SIDE = 64
    private const val APPEARANCE_SIZE = 32 * 32
    /**
     * Sums rows t until b and columns l until r of an integral image with stride SIDE + 1, whose
     * row 0 and column 0 stay zero.
     */
    private fun area(stride: Int, v: DoubleArray, l: Int, t: Int, r: Int, b: Int) =
        v[b * stride + r] - v[t * stride + r] - v[b * stride + l] + v[t * stride + l]

    private fun normalizeSigned(values: FloatArray, start: Int, size: Int) {
        var norm = 0.0
        for (i in start until start + size) norm += values[i].toDouble() * values[i]
        require(norm > 1e-9) { "Yüz özellikleri yeterince belirgin değil." }
        val inv = (1.0 / sqrt(norm)).toFloat()
        for (i in start until start + size) values[i] *= inv
    }

    fun extract(gray: FloatArray): FloatArray {
        val mean = gray.sum() / gray.size
        val contrast = gray.sumOf { val d = (it - mean).toDouble(); d * d } / gray.size
        // Global variance below 16, meaning a standard deviation under 4, is rejected.
        require(contrast >= 16.0) { "Yüz görüntüsünde yeterli ayrıntı yok." }
        val blurred = FloatArray(gray.size)
        val weights = intArrayOf(1, 2, 1)
        for (y in 0 until SIDE) for (x in 0 until SIDE) {
            var s = 0f
            // Coordinates are clamped so edge pixels repeat, and the kernel weights sum to 16,
            // matching the divisor.
            for (ky in -1..1) for (kx in -1..1) s += gray[(y + ky).coerceIn(0, SIDE - 1) * SIDE + (x + kx).coerceIn(0, SIDE - 1)] * weights[ky + 1] * weights[kx + 1]
            blurred[y * SIDE + x] = s / 16f
        }
        val stride = SIDE + 1; val it = DoubleArray(stride * stride); val sq = DoubleArray(stride * stride)
        for (y in 0 until SIDE) {
            var row = 0.0; var row2 = 0.0
            for (x in 0 until SIDE) {
                val v = blurred[y * SIDE + x].toDouble(); row += v; row2 += v * v
                val p = (y + 1) * stride + x + 1; it[p] = it[p - stride] + row; sq[p] = sq[p - stride] + row2
            }
        }
        val local = FloatArray(gray.size)
        for (y in 0 until SIDE) for (x in 0 until SIDE) {
            // The window is clipped at the borders: pixel (0,0) uses 6 × 6 = 36 samples, while
            // interior pixels use 11 × 11 = 121.
            val l = max(0, x - 5); val t = max(0, y - 5); val r = min(SIDE, x + 6); val b = min(SIDE, y + 6)
            val count = (r - l) * (b - t)
            val mean = area(stride, it, l, t, r, b) / count
            val variance = max(0.0, area(stride, sq, l, t, r, b) / count - mean * mean)
            // The variance floor of 16 caps the divisor's effect in flat regions, and clamping to
            // ±2.5 bounds outliers.
            local[y * SIDE + x] = ((blurred[y * SIDE + x] - mean) / sqrt(max(16.0, variance))).toFloat().coerceIn(-2.5f, 2.5f)
        }
        val appearance = FloatArray(APPEARANCE_SIZE)
        for (y in 0 until 32) for (x in 0 until 32) {
            // This is the top-left of the 2×2 block; for example, y = 1 and x = 1 give i = 130,
            // averaging pixels 130, 131, 194 and 195.
            val i = y * 2 * SIDE + x * 2
            appearance[y * 32 + x] = (local[i] + local[i + 1] + local[i + SIDE] + local[i + SIDE + 1]) / 4f
        }
        normalizeSigned(appearance, 0, DIMENSION)
        return appearance
    }
}
