/*
 * Turns a 64×64 grayscale face crop into a texture descriptor built from uniform local binary
 * pattern histograms at three radii, and scores two such descriptors against each other. extract
 * runs histogramBlock twice, once on the raw pixels and once on a locally contrast-normalized copy
 * from normalizeLight, and joins the two 2832-value blocks. compare reads the first block,
 * compareLegacy reads the second, and currentScore blends both. extractForVerification and
 * fromLegacyDescriptor rebuild the same 5664-value layout from older inputs by duplicating a
 * single block, while valid and validBlock enforce the shape every comparison relies on.
 */
package com.calteria.cyrven.security.faceguard

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal object FaceGuardLocalFeatures {
    const val CURRENT_VERSION = 360
    const val SIDE = 64
    const val CELLS = 4
    const val RADII = 3
    const val BINS = 59
    /**
     * 4×4 cells × 59 bins × 3 radii give 2832 values, so HISTOGRAMS is 48 and DIMENSION is 5664,
     * which holds two blocks side by side.
     */
    const val BLOCK_DIMENSION = CELLS * CELLS * BINS * RADII
    const val HISTOGRAMS = BLOCK_DIMENSION / BINS
    const val DIMENSION = BLOCK_DIMENSION * 2
    const val CURRENT_ACCEPT_FLOOR = 0.83f
    const val LEGACY_ACCEPT_FLOOR = 0.75f
    const val ACCEPT_FLOOR = CURRENT_ACCEPT_FLOOR

    data class Comparison(
        val radiusOne: Float,
        val radiusTwo: Float,
        val radiusThree: Float
    ) {
        /**
         * Plain mean of the three per-radius similarities; for example, 0.9, 0.8 and 0.7 give 0.8.
         */
        val score: Float
            get() = (radiusOne + radiusTwo + radiusThree) / 3f
    }

    /**
     * Gray must be 4096 row-major values. The raw block fills indices 0–2831 and the
     * light-normalized block fills 2832–5663, which is the offset split that compare and
     * compareLegacy depend on.
     */
    fun extract(gray: FloatArray): FloatArray {
        checkGray(gray)
        return histogramBlock(gray, SIDE) + histogramBlock(normalizeLight(gray), SIDE)
    }

    fun extractForVerification(gray: FloatArray, descriptorVersion: Int): FloatArray {
        require(descriptorVersion in setOf(162, 170, CURRENT_VERSION))
        checkGray(gray)
        if (descriptorVersion == CURRENT_VERSION) return extract(gray)
        // Older versions produce a single block, copied into both halves so the result still has
        // DIMENSION values and passes valid. Version 162 builds it at side 32 from
        // LegacyAppearance.extract, and version 170 builds it from the raw 64-side image.
        val selected = if (descriptorVersion == 162) {
            histogramBlock(LegacyAppearance.extract(gray), SIDE / 2)
        } else {
            histogramBlock(gray, SIDE)
        }
        return selected + selected
    }

    /**
     * Returns a 64×64 image in which each pixel is rescaled against the mean and spread of its own
     * neighbourhood.
     */
    private fun normalizeLight(gray: FloatArray): FloatArray {
        val softened = FloatArray(gray.size)
        // A 3×3 binomial blur with weights 1-2-1 in each direction (total 16), repeating edge
        // pixels at the border.
        val kernel = intArrayOf(1, 2, 1)
        for (y in 0 until SIDE) {
            for (x in 0 until SIDE) {
                var sum = 0f
                for (ky in -1..1) {
                    val sampleY = (y + ky).coerceIn(0, SIDE - 1)
                    for (kx in -1..1) {
                        val sampleX = (x + kx).coerceIn(0, SIDE - 1)
                        sum += gray[sampleY * SIDE + sampleX] *
                            kernel[ky + 1] * kernel[kx + 1]
                    }
                }
                softened[y * SIDE + x] = sum / 16f
            }
        }
        // Integral images of values and squared values for fast local mean/variance.
        val table = SIDE + 1
        // Row 0 and column 0 stay zero, so a box that starts at the image edge needs no special
        // case. Entry (row, col) holds the total of every pixel above and to the left of it.
        val sum = DoubleArray(table * table)
        val squaredSum = DoubleArray(table * table)
        for (y in 0 until SIDE) {
            var rowSum = 0.0
            var rowSquared = 0.0
            for (x in 0 until SIDE) {
                val value = softened[y * SIDE + x].toDouble()
                rowSum += value
                rowSquared += value * value
                val col = x + 1
                val row = y + 1
                val sumIndex = row * table + col
                // Adds the running sum of the current row to the entry directly above, which gives
                // the two-dimensional prefix sum.
                sum[sumIndex] = sum[sumIndex - table] + rowSum
                squaredSum[sumIndex] = squaredSum[sumIndex - table] + rowSquared
            }
        }
        val output = FloatArray(gray.size)
        for (index in output.indices) {
            val x = index % SIDE
            val y = index / SIDE
            // Uses a 15×15 window centred on the pixel, clipped at the borders. For the corner
            // (0,0) the window spans 0..7 in both axes, so count is 64.
            val left = max(0, x - 7)
            val right = min(SIDE, x + 8)
            val top = max(0, y - 7)
            val bottom = min(SIDE, y + 8)
            val count = (right - left) * (bottom - top)
            fun area(a: DoubleArray): Double =
                a[bottom * table + right] - a[top * table + right] -
                    a[bottom * table + left] + a[top * table + left]
            val average = area(sum) / count
            // Variance is floored at 36 (a spread of 6), which keeps flat regions from being
            // amplified and also keeps the divisor above zero.
            val variance = max(36.0, area(squaredSum) / count - average * average)
            // Maps the local mean to 128 and each standard deviation to 40 levels. For example, a
            // pixel 12 above its mean with variance 36 becomes 128 + 12·40/6 = 208, and the result
            // is then clamped to 0–255.
            output[index] = (128.0 + (softened[index] - average) * 40.0 / sqrt(variance))
                .toFloat()
                .coerceIn(0f, 255f)
        }
        return output
    }

    fun currentScore(a: FloatArray, b: FloatArray): Float {
        // Throws IllegalArgumentException unless both descriptors pass valid.
        require(valid(a) && valid(b))
        return currentScoreValidated(a, b)
    }

    // Blends both blocks only when each clears the gate; otherwise the weaker block decides.
    internal fun currentScoreValidated(a: FloatArray, b: FloatArray): Float {
        // No shape check happens here, so callers pass arrays that have already passed valid.
        val current = compareValidated(a, b, 0).score
        val legacy = compareValidated(a, b, BLOCK_DIMENSION).score
        // Example: current 0.90 and legacy 0.70 return 0.70, while 0.90 and 0.80 return 0.54 +
        // 0.32 = 0.86.
        return if (current < 0.76f || legacy < 0.76f) {
            min(current, legacy)
        } else {
            current * 0.6f + legacy * 0.4f
        }
    }

    private fun checkGray(gray: FloatArray) {
        // Rejects any array that is not exactly 64×64 or that holds a value outside 0–255.
        require(gray.size == SIDE * SIDE &&
            gray.all { it.isFinite() && it in 0f..255f })
        val mean = gray.sum().toDouble() / gray.size
        val variance = gray.sumOf {
            val centered = it.toDouble() - mean
            centered * centered
        } / gray.size
        // Population variance must reach 16 (standard deviation 4), so a blank or nearly uniform
        // crop fails here before any histogram is built.
        require(variance >= 16.0) {
            "Yüz görüntüsünde yeterli ayrıntı yok."
        }
    }

    fun fromLegacyDescriptor(values: FloatArray): FloatArray {
        require(validLegacyDescriptor(values)) { "Geçersiz eski yüz şablonu." }
        // The first 1024 values are read as a 32×32 image without rescaling, since the pattern
        // codes depend only on comparisons between smoothed values. The result is duplicated into
        // both halves.
        val current = histogramBlock(values.copyOfRange(0, 1024), 32)
        return current + current
    }

    private fun histogramBlock(gray: FloatArray, side: Int): FloatArray {
        val taps = 7
        val radius = taps / 2
        val scale = 0.7
        // A normalized 7-tap Gaussian with sigma 0.7, applied as separate horizontal and vertical
        // passes with clamped edges.
        val kernel = DoubleArray(taps) { index ->
            val offset = index - radius
            exp(-(offset * offset) / (2.0 * scale * scale))
        }.let { raw -> raw.map { it / raw.sum() } }.toDoubleArray()
        fun smooth(source: FloatArray, horizontal: Boolean): FloatArray {
            val output = FloatArray(source.size)
            for (y in 0 until side) {
                for (x in 0 until side) {
                    var value = 0.0
                    for (tap in -radius..radius) {
                        val sampleX = if (horizontal) (x + tap).coerceIn(0, side - 1) else x
                        val sampleY = if (horizontal) y else (y + tap).coerceIn(0, side - 1)
                        value += kernel[tap + radius] * source[sampleY * side + sampleX]
                    }
                    output[y * side + x] = value.toFloat()
                }
            }
            return output
        }
        val filtered = smooth(smooth(gray, true), false)
        // For side 64, cells are 16 pixels with a 2-pixel margin; for side 32, they are 8 pixels
        // with a 1-pixel margin. The margins make neighbouring cells overlap.
        val cellSide = side / CELLS
        val margin = side / 32
        val result = FloatArray(BLOCK_DIMENSION)
        val codes = IntArray(side * side)
        for (radiusIndex in 0 until RADII) {
            // Only pixels at least 3 from every edge get a code, which keeps the radius-3 ring
            // inside the image. The codes array is reused across radii because each pass rewrites
            // exactly the pixels the cells read.
            for (y in 3 until side - 3) {
                for (x in 3 until side - 3) {
                    val center = filtered[y * side + x]
                    var code = 0
                    for (bit in 0 until 8) {
                        val point = NEIGHBORS[radiusIndex][bit]
                        // A bit is set when the interpolated neighbour is at least the centre
                        // value, so a flat patch yields code 255.
                        if (sample(side, filtered, x + point[0], y + point[1]) >= center) {
                            code = code or (1 shl bit)
                        }
                    }
                    codes[y * side + x] = UNIFORM_CODES[code]
                }
            }
            for (cellY in 0 until CELLS) {
                for (cellX in 0 until CELLS) {
                    // Cell bounds are widened by the margin and clipped to the coded area [3,
                    // side-3). For side 64, cellX 0 spans 3..17 (15 columns) and cellX 1 spans
                    // 14..33 (20 columns).
                    val left = max(3, cellX * cellSide - margin)
                    val right = min(side - 3, (cellX + 1) * cellSide + margin)
                    val top = max(3, cellY * cellSide - margin)
                    val bottom = min(side - 3, (cellY + 1) * cellSide + margin)
                    // The layout runs radius first, then the row of cells, then the column, with
                    // 59 bins each; compareValidated uses the same formula.
                    val base = (radiusIndex * CELLS * CELLS + cellY * CELLS + cellX) * BINS
                    for (y in top until bottom) {
                        for (x in left until right) result[base + codes[y * side + x]]++
                    }
                    val count = ((right - left) * (bottom - top)).toFloat()
                    // Dividing by the pixel count makes each histogram sum to one, which
                    // validBlock then checks.
                    for (bin in 0 until BINS) result[base + bin] /= count
                }
            }
        }
        check(validBlock(result))
        return result
    }

    // Bilinear interpolation with coordinates clamped to the image.
    private fun sample(side: Int, image: FloatArray, xRaw: Float, yRaw: Float): Float {
        // Coordinates are clamped first, and right and bottom are capped at side-1, so an edge
        // sample reuses the edge pixel. For example, x = 2.5 weighs columns 2 and 3 by 0.5 each.
        val xValue = xRaw.coerceIn(0f, side - 1f)
        val yValue = yRaw.coerceIn(0f, side - 1f)
        val left = floor(xValue).toInt()
        val top = floor(yValue).toInt()
        val right = min(side - 1, left + 1)
        val bottom = min(side - 1, top + 1)
        val x = xValue - left
        val y = yValue - top
        return ((image[top * side + left] * (1f - x) + image[top * side + right] * x) *
            (1f - y) +
            (image[bottom * side + left] * (1f - x) + image[bottom * side + right] * x) * y)
    }

    fun compare(a: FloatArray, b: FloatArray): Comparison = compareBlock(a, b, 0)

    fun compareLegacy(a: FloatArray, b: FloatArray): Comparison =
        compareBlock(a, b, BLOCK_DIMENSION)

    private fun compareBlock(a: FloatArray, b: FloatArray, offset: Int): Comparison {
        require(valid(a) && valid(b)) { "Geçersiz yerel yüz şablonu." }
        return compareValidated(a, b, offset)
    }

    // Chi-square distance per radius, mapped to a similarity in [0, 1].
    internal fun compareValidated(a: FloatArray, b: FloatArray, offset: Int): Comparison {
        val scores = FloatArray(RADII)
        for (radius in 0 until RADII) {
            var distance = 0.0
            for (cell in 0 until CELLS * CELLS) {
                // The per-cell chi-square of two unit-sum histograms is at most 2, since
                // (a-b)²/(a+b) ≤ a+b. Sixteen cells therefore give at most 32.
                val base = offset + (radius * CELLS * CELLS + cell) * BINS
                for (bin in 0 until BINS) {
                    val av = a[base + bin].toDouble()
                    val bv = b[base + bin].toDouble()
                    val denominator = av + bv
                    // Bins that are empty in both histograms are skipped to avoid 0/0.
                    if (denominator > 0.0) {
                        val difference = av - bv
                        distance += difference * difference / denominator
                    }
                }
            }
            // Identical blocks score 1. Histograms that share no bins in any cell reach distance
            // 32 and score 0.
            scores[radius] = (1.0 - distance / (CELLS * CELLS * 2.0))
                .toFloat()
                .coerceIn(0f, 1f)
        }
        return Comparison(scores[0], scores[1], scores[2])
    }

    fun valid(values: FloatArray): Boolean {
        // Requires 5664 values in [0, 1] that form 96 histograms of 59 bins, each summing to 1
        // within 0.001. validBlock applies the same test to a single 2832-value block.
        if (values.size != DIMENSION ||
            values.any { !it.isFinite() || it !in 0f..1f }
        ) return false
        for (block in 0 until DIMENSION / BINS) {
            var total = 0.0
            for (bin in 0 until BINS) total += values[block * BINS + bin]
            if (abs(total - 1.0) > 0.001) return false
        }
        return true
    }

    private fun validBlock(values: FloatArray): Boolean {
        if (values.size != BLOCK_DIMENSION ||
            values.any { !it.isFinite() || it !in 0f..1f }
        ) return false
        for (block in 0 until HISTOGRAMS) {
            var total = 0.0
            for (bin in 0 until BINS) total += values[block * BINS + bin]
            if (abs(total - 1.0) > 0.001) return false
        }
        return true
    }

    fun validLegacyDescriptor(values: FloatArray): Boolean {
        // Expects 2048 finite values. Indices 0–1023 and 1024–1535 must each have a squared sum of
        // 1 within 0.025, followed by 32 groups of 16 from 1536 to 2047 that are each unit energy
        // and non-negative.
        if (values.size != 2048 || values.any { !it.isFinite() }) return false
        fun energy(start: Int, count: Int): Boolean {
            var total = 0.0
            for (index in start until start + count) {
                total += values[index].toDouble() * values[index]
            }
            return abs(total - 1.0) <= 0.025
        }
        if (!energy(0, 1024) || !energy(1024, 512)) return false
        for (block in 0 until 32) {
            val start = 1536 + block * 16
            if (!energy(start, 16)) return false
            for (index in start until start + 16) {
                if (values[index] < 0f) return false
            }
        }
        return true
    }

    // Maps each 8-bit LBP code to one of 58 uniform bins; non-uniform codes share bin 58.
    private val UNIFORM_CODES: IntArray = IntArray(256) { 58 }.also { table ->
        var next = 0
        for (code in 0 until 256) {
            // Transitions are counted around the circle, with bit 7 wrapping to bit 0. For
            // example, 0b00001111 has 2 transitions and gets a uniform bin, while 0b00000101 has 4
            // and falls into bin 58. Bins are numbered in increasing code order.
            val transitions = (0 until 8).count { bit ->
                (code shr bit) and 1 != (code shr ((bit + 1) % 8)) and 1
            }
            if (transitions <= 2) {
                table[code] = next
                next++
            }
        }
        check(next == 58)
    }

    /**
     * Places eight points for each radius 1–3 at 45° steps, starting to the right, and negates y
     * so that 90° points up in row-major image coordinates. Diagonal points such as (0.707,
     * -0.707) fall between pixels, which is why sample interpolates.
     */
    private val NEIGHBORS: Array<Array<FloatArray>> = Array(RADII) { radiusIndex ->
        Array(8) { bit ->
            val theta = PI * bit / 4.0
            val radius = (radiusIndex + 1).toDouble()
            floatArrayOf(
                (radius * cos(theta)).toFloat(),
                (-radius * sin(theta)).toFloat()
            )
        }
    }
}
