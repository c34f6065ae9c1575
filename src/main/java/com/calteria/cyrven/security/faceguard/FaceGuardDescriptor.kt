/*
 * Turns a face bitmap into a fixed-length, unit-length feature vector and scores such vectors
 * against enrolled templates. fromBitmap scales the image to 112x112 and converts it to
 * standardized luminance. It then fills one array with block intensity means, per-cell gradient
 * orientation histograms and per-cell local binary pattern histograms, and L2-normalizes the
 * result. The comparison methods work on those descriptors. calibratedThreshold derives an accept
 * threshold from enrollment samples, and softThreshold and confidentRejectThreshold derive lower
 * bands from it. quality is separate: it judges brightness and edge contrast on a 96x96 copy, and
 * the object holds no mutable state.
 */
package com.calteria.cyrven.security.faceguard

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object FaceGuardDescriptor {
    const val INPUT_SIZE = 112
    private const val INTENSITY_GRID = 14
    private const val HOG_BINS = 8
    private const val CELL_GRID = 7
    private const val LBP_BINS = 32

    private const val INTENSITY_LENGTH = INTENSITY_GRID * INTENSITY_GRID
    private const val HOG_LENGTH = HOG_BINS * CELL_GRID * CELL_GRID
    private const val LBP_LENGTH = LBP_BINS * CELL_GRID * CELL_GRID
    /**
     * Descriptor size is 196 intensity values, plus 8*49 = 392 gradient bins, plus 32*49 = 1568
     * pattern bins, which gives 2156.
     */
    const val LENGTH = INTENSITY_LENGTH + HOG_LENGTH + LBP_LENGTH

    private const val MIN_BRIGHTNESS = 28f
    private const val MAX_BRIGHTNESS = 235f
    private const val MIN_EDGE_ENERGY = 3.4f

    /**
     * These are cosine-similarity levels. Accept thresholds stay within 0.760..0.840, soft
     * thresholds never drop below 0.730, and reject thresholds stay within 0.600..0.740.
     */
    private const val DEFAULT_MATCH_THRESHOLD = 0.790f
    private const val MIN_MATCH_THRESHOLD = 0.760f
    private const val MAX_MATCH_THRESHOLD = 0.840f
    private const val ENROLLMENT_MARGIN = 0.045f
    private const val SOFT_MATCH_MARGIN = 0.028f
    private const val MIN_SOFT_MATCH_THRESHOLD = 0.730f
    private const val REJECT_MARGIN = 0.115f
    private const val MIN_REJECT_THRESHOLD = 0.600f
    private const val MAX_REJECT_THRESHOLD = 0.740f

    data class FaceQuality(
        val brightness: Float,
        val edgeEnergy: Float,
        val acceptable: Boolean
    )

    fun fromBitmap(source: Bitmap): FloatArray {
        /**
         * Only a differently sized input is copied, and the finally block recycles only that copy,
         * so the caller's bitmap stays usable.
         */
        val face = if (source.width == INPUT_SIZE && source.height == INPUT_SIZE) {
            source
        } else {
            Bitmap.createScaledBitmap(source, INPUT_SIZE, INPUT_SIZE, true)
        }
        return try {
            val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
            face.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)

            val gray = FloatArray(pixels.size)
            var luminanceTotal = 0.0
            for (i in pixels.indices) {
                val color = pixels[i]
                val r = (color shr 16) and 0xff
                val g = (color shr 8) and 0xff
                val b = color and 0xff
                // Uses the standard BT.601 luma weights on the 0..255 channels.
                val y = (0.299f * r + 0.587f * g + 0.114f * b)
                gray[i] = y
                luminanceTotal += y
            }
            val mean = (luminanceTotal / gray.size).toFloat()
            var variance = 0.0
            for (value in gray) {
                val delta = value - mean
                variance += delta * delta
            }
            // The floor of 18 stops flat, low-contrast images from being stretched. Values are
            // then clamped to ±2.6 standard units, so a few extreme pixels cannot dominate.
            val std = sqrt((variance / gray.size).toFloat()).coerceAtLeast(18f)
            for (i in gray.indices) {
                gray[i] = ((gray[i] - mean) / std).coerceIn(-2.6f, 2.6f)
            }

            val descriptor = FloatArray(LENGTH)
            var offset = 0
            // Each writer returns the offset after its section, so the order fixes the layout.
            // Intensity fills 0..195, gradients fill 196..587, and patterns fill 588..2155.
            offset = writeIntensity(gray, descriptor, offset)
            offset = writeHog(gray, descriptor, offset)
            writeLbp(gray, descriptor, offset)
            l2Normalize(descriptor)
            descriptor
        } finally {
            if (face !== source) face.recycle()
        }
    }

    private fun writeIntensity(gray: FloatArray, out: FloatArray, offset: Int): Int {
        var next = offset
        // block is 8, so 14 blocks tile the 112 pixels exactly. Each block mean is scaled by 0.30,
        // which sets this section's weight against the histogram sections before the final
        // normalization.
        val block = INPUT_SIZE / INTENSITY_GRID
        for (gy in 0 until INTENSITY_GRID) {
            for (gx in 0 until INTENSITY_GRID) {
                var sum = 0f
                var count = 0
                val startX = gx * block
                val startY = gy * block
                val endX = min(INPUT_SIZE, startX + block)
                val endY = min(INPUT_SIZE, startY + block)
                for (y in startY until endY) {
                    for (x in startX until endX) {
                        sum += gray[y * INPUT_SIZE + x]
                        count++
                    }
                }
                out[next++] = if (count > 0) (sum / count) * 0.30f else 0f
            }
        }
        return next
    }

    private fun writeHog(gray: FloatArray, out: FloatArray, offset: Int): Int {
        // cellSize is 16, so the 7x7 cells tile the image. The outermost pixel ring is skipped
        // because central differences need both neighbours.
        val cellSize = INPUT_SIZE / CELL_GRID
        for (y in 1 until INPUT_SIZE - 1) {
            for (x in 1 until INPUT_SIZE - 1) {
                val gx = gray[y * INPUT_SIZE + (x + 1)] - gray[y * INPUT_SIZE + (x - 1)]
                val gy = gray[(y + 1) * INPUT_SIZE + x] - gray[(y - 1) * INPUT_SIZE + x]
                val magnitude = sqrt(gx * gx + gy * gy)
                // Gradients weaker than 0.030 in standardized units add nothing to any bin.
                if (magnitude < 0.030f) continue

                var angle = atan2(gy, gx)
                // Folding into [0, π) makes opposite gradient directions share a bin. For example,
                // -π/4 becomes 3π/4, which gives binValue 6.
                if (angle < 0f) angle += Math.PI.toFloat()
                if (angle >= Math.PI.toFloat()) angle -= Math.PI.toFloat()
                val binValue = (angle / Math.PI.toFloat()) * HOG_BINS
                val bin0 = binValue.toInt().coerceIn(0, HOG_BINS - 1)
                // Votes are split linearly between neighbouring bins, and bin 7 wraps to bin 0.
                // For example, binValue 7.5 puts half the weight in bin 7 and half in bin 0.
                val bin1 = (bin0 + 1) % HOG_BINS
                val fraction = binValue - bin0
                val cellX = (x / cellSize).coerceIn(0, CELL_GRID - 1)
                val cellY = (y / cellSize).coerceIn(0, CELL_GRID - 1)
                val cellIndex = ((cellY * CELL_GRID + cellX) * HOG_BINS) + offset
                // Accumulation relies on the descriptor being freshly zeroed by fromBitmap.
                out[cellIndex + bin0] += magnitude * (1f - fraction) * 1.30f
                out[cellIndex + bin1] += magnitude * fraction * 1.30f
            }
        }
        normalizeCells(out, offset, CELL_GRID * CELL_GRID, HOG_BINS)
        return offset + HOG_LENGTH
    }

    private fun writeLbp(gray: FloatArray, out: FloatArray, offset: Int): Int {
        val cellSize = INPUT_SIZE / CELL_GRID
        for (y in 1 until INPUT_SIZE - 1) {
            for (x in 1 until INPUT_SIZE - 1) {
                val center = gray[y * INPUT_SIZE + x]
                var code = 0
                // Neighbours are read clockwise from the top-left. Each sets its bit when it is at
                // least as bright as the centre.
                if (gray[(y - 1) * INPUT_SIZE + (x - 1)] >= center) code = code or 1
                if (gray[(y - 1) * INPUT_SIZE + x] >= center) code = code or 2
                if (gray[(y - 1) * INPUT_SIZE + (x + 1)] >= center) code = code or 4
                if (gray[y * INPUT_SIZE + (x + 1)] >= center) code = code or 8
                if (gray[(y + 1) * INPUT_SIZE + (x + 1)] >= center) code = code or 16
                if (gray[(y + 1) * INPUT_SIZE + x] >= center) code = code or 32
                if (gray[(y + 1) * INPUT_SIZE + (x - 1)] >= center) code = code or 64
                if (gray[y * INPUT_SIZE + (x - 1)] >= center) code = code or 128

                // Dropping the low three bits discards the three top-row neighbours, leaving 32
                // bins. Code 255 maps to 31, and code 7 maps to 0.
                val compactBin = code ushr 3
                val cellX = (x / cellSize).coerceIn(0, CELL_GRID - 1)
                val cellY = (y / cellSize).coerceIn(0, CELL_GRID - 1)
                out[((cellY * CELL_GRID + cellX) * LBP_BINS) + offset + compactBin] += 1.05f
            }
        }
        normalizeCells(out, offset, CELL_GRID * CELL_GRID, LBP_BINS)
        return offset + LBP_LENGTH
    }

    /**
     * Scales each cell's histogram to unit length on its own. A cell with no votes is left at zero
     * instead of being divided by zero.
     */
    private fun normalizeCells(values: FloatArray, offset: Int, cells: Int, bins: Int) {
        for (cell in 0 until cells) {
            val base = offset + cell * bins
            var sumSquares = 0f
            for (i in 0 until bins) {
                val value = values[base + i]
                sumSquares += value * value
            }
            if (sumSquares <= 0f) continue
            val scale = 1f / sqrt(sumSquares)
            for (i in 0 until bins) {
                values[base + i] *= scale
            }
        }
    }

    /**
     * Averages the samples component-wise, then renormalizes, so the result is comparable by
     * cosine. It throws on an empty list or on any sample whose length is not LENGTH.
     */
    fun centroid(samples: List<FloatArray>): FloatArray {
        if (samples.isEmpty()) throw IllegalArgumentException("En az bir yüz örneği gerekli.")
        if (samples.any { it.size != LENGTH }) throw IllegalArgumentException("Geçersiz Face Guard descriptor boyutu.")
        val result = FloatArray(LENGTH)
        for (sample in samples) {
            for (i in result.indices) result[i] += sample[i]
        }
        val divisor = samples.size.toFloat()
        for (i in result.indices) result[i] /= divisor
        l2Normalize(result)
        return result
    }

    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        // A size mismatch, empty input or zero vector yields -1, the lowest possible score, so
        // such inputs never win a comparison.
        if (a.size != b.size || a.isEmpty()) return -1f
        var dot = 0f
        var aa = 0f
        var bb = 0f
        for (i in a.indices) {
            dot += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        if (aa <= 0f || bb <= 0f) return -1f
        // The clamp absorbs float rounding that could push the ratio just past ±1.
        return (dot / sqrt(aa * bb)).coerceIn(-1f, 1f)
    }

    /**
     * An empty template list returns -1.
     */
    fun bestSimilarity(probe: FloatArray, templates: List<FloatArray>): Float {
        var best = -1f
        for (template in templates) {
            best = max(best, cosineSimilarity(probe, template))
        }
        return best
    }

    /**
     * Blends the best score, the mean of the top three and the centroid score. For example, scores
     * 0.9, 0.8, 0.7, 0.6 with centroid 0.85 give 0.45 + 0.24 + 0.17 = 0.86. Unlike
     * cosineSimilarity, the centroid step throws if any template's length is not LENGTH.
     */
    fun robustSimilarity(probe: FloatArray, templates: List<FloatArray>): Float {
        if (templates.isEmpty()) return -1f
        val scores = templates
            .map { cosineSimilarity(probe, it) }
            .sortedDescending()
        val best = scores.first()
        val topCount = min(3, scores.size)
        val topAverage = scores.take(topCount).sum() / topCount
        val centroidScore = cosineSimilarity(probe, centroid(templates))
        return (best * 0.50f + topAverage * 0.30f + centroidScore * 0.20f).coerceIn(-1f, 1f)
    }

    fun calibratedThreshold(samples: List<FloatArray>): Float {
        // With fewer than four samples, 0.790 is used. Otherwise every unordered pair is scored,
        // so five samples give 10 pairs.
        if (samples.size < 4) return DEFAULT_MATCH_THRESHOLD
        val pairScores = ArrayList<Float>()
        for (i in 0 until samples.lastIndex) {
            for (j in i + 1 until samples.size) {
                pairScores.add(cosineSimilarity(samples[i], samples[j]))
            }
        }
        if (pairScores.isEmpty()) return DEFAULT_MATCH_THRESHOLD
        pairScores.sort()
        // The index is truncated, so with 10 pairs it is (9*0.25) = 2, the third-lowest score. A
        // lower quartile of 0.90 gives 0.855, which is clamped to 0.840.
        val lowerQuartile = pairScores[(pairScores.lastIndex * 0.25f).toInt().coerceIn(0, pairScores.lastIndex)]
        return (lowerQuartile - ENROLLMENT_MARGIN).coerceIn(MIN_MATCH_THRESHOLD, MAX_MATCH_THRESHOLD)
    }

    /**
     * For example, an accept threshold of 0.790 gives 0.762. Only a floor of 0.730 applies, with
     * no cap.
     */
    fun softThreshold(acceptThreshold: Float): Float {
        return (acceptThreshold - SOFT_MATCH_MARGIN)
            .coerceAtLeast(MIN_SOFT_MATCH_THRESHOLD)
    }

    /**
     * For example, an accept threshold of 0.790 gives 0.675, which is already inside the
     * 0.600..0.740 clamp.
     */
    fun confidentRejectThreshold(acceptThreshold: Float): Float {
        return (acceptThreshold - REJECT_MARGIN)
            .coerceIn(MIN_REJECT_THRESHOLD, MAX_REJECT_THRESHOLD)
    }

    /**
     * Works on a 96x96 copy with integer luma weights 77/150/29 over 256, so brightness is a
     * 0..255 mean. The result is acceptable only when brightness lies in 28..235 and the mean edge
     * difference is at least 3.4.
     */
    fun quality(source: Bitmap): FaceQuality {
        val face = if (source.width == 96 && source.height == 96) {
            source
        } else {
            Bitmap.createScaledBitmap(source, 96, 96, true)
        }
        return try {
            val pixels = IntArray(96 * 96)
            face.getPixels(pixels, 0, 96, 0, 0, 96, 96)
            val gray = IntArray(pixels.size)
            var sum = 0L
            for (i in pixels.indices) {
                val color = pixels[i]
                val r = (color shr 16) and 0xff
                val g = (color shr 8) and 0xff
                val b = color and 0xff
                val y = ((77 * r + 150 * g + 29 * b) shr 8).coerceIn(0, 255)
                gray[i] = y
                sum += y
            }
            val brightness = sum.toFloat() / gray.size
            var edgeTotal = 0L
            var count = 0
            // Compares each interior pixel with its right and lower neighbours. That gives 94*94*2
            // = 17672 differences averaged into edgeEnergy.
            for (y in 1 until 95) {
                for (x in 1 until 95) {
                    val center = gray[y * 96 + x]
                    edgeTotal += abs(center - gray[y * 96 + x + 1]).toLong()
                    edgeTotal += abs(center - gray[(y + 1) * 96 + x]).toLong()
                    count += 2
                }
            }
            val edge = if (count == 0) 0f else edgeTotal.toFloat() / count
            FaceQuality(
                brightness = brightness,
                edgeEnergy = edge,
                acceptable = brightness in MIN_BRIGHTNESS..MAX_BRIGHTNESS &&
                    edge >= MIN_EDGE_ENERGY
            )
        } finally {
            if (face !== source) face.recycle()
        }
    }

    /**
     * Divides by the Euclidean norm in place. An all-zero array is left unchanged.
     */
    private fun l2Normalize(values: FloatArray) {
        var sumSquares = 0f
        for (value in values) sumSquares += value * value
        if (sumSquares <= 0f) return
        val norm = sqrt(sumSquares)
        for (i in values.indices) values[i] /= norm
    }
}
