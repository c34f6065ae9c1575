/*
 * Rates lighting and image quality for face capture. analyzeFrameLight samples every sixth pixel
 * of every sixth row of a camera frame's first plane into a histogram and reports the mean,
 * percentiles and dark flags. analyzeFace turns a square bitmap into luma and hands it to
 * analyzeGray. analyzeGray resamples to a 96×96 grid and measures brightness, contrast, edge
 * energy and clipping inside an ellipse. It then picks the first failing reason and blends the
 * measures into a weighted score.
 */
package com.calteria.cyrven.security.faceguard

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.sqrt

object FaceGuardQualityAnalyzer {
    private const val DARK_CLIP = 11
    private const val BRIGHT_CLIP = 246
    private const val VERY_DARK_MEAN = 24f
    private const val VERY_DARK_MEDIAN = 18
    private const val LOW_LIGHT_MEAN = 43f
    private const val LOW_LIGHT_MEDIAN = 36
    private const val MIN_BRIGHTNESS = 30f
    private const val MAX_BRIGHTNESS = 232f
    private const val MIN_CONTRAST = 17f
    private const val MIN_EDGE_ENERGY = 4f
    private const val MAX_DARK_CLIP_FRACTION = .34f
    private const val MAX_BRIGHT_CLIP_FRACTION = .3f
    private const val MIN_QUALITY_SCORE = .47f
    private const val SAMPLE_SIZE = 96
    enum class Reason { OK, TOO_DARK, TOO_BRIGHT, LOW_CONTRAST, BLURRY }
    data class FrameLight(val mean: Float, val p10: Int, val p50: Int, val p90: Int, val dynamicRange: Int, val veryDark: Boolean, val lowLight: Boolean)
    data class FaceQuality(val brightness: Float, val contrast: Float, val edgeEnergy: Float, val clippedDarkFraction: Float, val clippedBrightFraction: Float, val score: Float, val acceptable: Boolean, val reason: Reason)

    fun analyzeFrameLight(image: ImageProxy): FrameLight {
        val plane = image.planes[0]
        /**
         * The duplicate has its own position and limit, and reads use absolute indices, so the
         * frame's buffer state is left as it was.
         */
        val buffer = plane.buffer.duplicate()
        val width = image.width
        val height = image.height
        val start = buffer.position()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val histogram = IntArray(256)
        var sum = 0L
        var count = 0
        val stepX = 6
        val stepY = 6

        // Sparse sampling of the luma plane
        for (y in 0 until height step stepY) {
            val row = start + y * rowStride
            for (x in 0 until width step stepX) {
                val index = row + x * pixelStride
                // Indices outside the buffer are skipped and not counted, so count reflects only
                // samples actually read.
                if (index < 0 || index >= buffer.limit()) continue
                val value = buffer.get(index).toInt() and 0xff
                histogram[value]++
                sum += value.toLong()
                count++
            }
        }
        /**
         * A frame with no samples, such as zero width or height, is reported as fully dark.
         */
        if (count == 0) return FrameLight(0f, 0, 0, 0, 0, veryDark = true, lowLight = true)

        val p10 = percentile(count, histogram, .10f)
        val p50 = percentile(count, histogram, .50f)
        val p90 = percentile(count, histogram, .90f)
        val mean = sum.toFloat() / count
        /**
         * The dark flags fire on either the mean or the median, so a dark median with a few bright
         * spots still counts as dark.
         */
        return FrameLight(mean, p10, p50, p90, p90 - p10, mean < VERY_DARK_MEAN || p50 < VERY_DARK_MEDIAN, mean < LOW_LIGHT_MEAN || p50 < LOW_LIGHT_MEDIAN)
    }

    private fun percentile(count: Int, histogram: IntArray, percent: Float): Int {
        // target is a zero-based rank among the sorted samples, and the first value whose running
        // count exceeds it is returned; for count 100 and .10, target is 10, giving the 11th
        // darkest sample.
        val target = (count * percent).toInt().coerceIn(0, count - 1)
        var cumulative = 0
        for (value in histogram.indices) {
            cumulative += histogram[value]
            if (cumulative > target) return value
        }
        return 255
    }

    fun analyzeFace(source: Bitmap): FaceQuality {
        val argb = IntArray(source.width * source.height)
        source.getPixels(argb, 0, source.width, 0, 0, source.width, source.height)
        // Only square bitmaps pass, matching analyzeGray's need for a perfect-square length.
        require(source.width == source.height)
        val gray = FloatArray(argb.size)
        for (index in argb.indices) {
            val pixel = argb[index]
            val r = (pixel shr 16) and 0xff
            val g = (pixel shr 8) and 0xff
            val b = pixel and 0xff
            // Integer-weighted luma approximation
            gray[index] = (r * 77 + g * 150 + b * 29) / 256f
        }
        return analyzeGray(gray)
    }

    fun analyzeGray(source: FloatArray): FaceQuality {
        val sourceSize = sqrt(source.size.toDouble()).toInt()
        // Input must be a square grid at least 32 per side, with every value finite and within
        // 0..255.
        require(sourceSize * sourceSize == source.size && sourceSize >= 32 && source.all { it.isFinite() && it in 0f..255f })
        val gray = FloatArray(SAMPLE_SIZE * SAMPLE_SIZE)
        for (y in 0 until SAMPLE_SIZE) for (x in 0 until SAMPLE_SIZE) {
            // Nearest-neighbour sampling at cell centres; with sourceSize 192, x = 0 reads column
            // 1 and x = 95 reads column 191.
            val sourceX = ((x + 0.5f) * sourceSize / SAMPLE_SIZE).toInt().coerceIn(0, sourceSize - 1)
            val sourceY = ((y + 0.5f) * sourceSize / SAMPLE_SIZE).toInt().coerceIn(0, sourceSize - 1)
            gray[y * SAMPLE_SIZE + x] = source[sourceY * sourceSize + sourceX]
        }

        // Elliptical face mask within the sample grid
        fun included(x: Int, y: Int): Boolean {
            // The ellipse is centred at x 47.5, y 50 with half-widths 43 and 45, sitting slightly
            // below the grid centre.
            val dx = (x - (SAMPLE_SIZE - 1) / 2f) / 43f
            val dy = (y - 50f) / 45f
            return dx * dx + dy * dy <= 1f
        }

        var sum = 0.0
        var count = 0
        var dark = 0
        var bright = 0
        for (y in 0 until SAMPLE_SIZE) for (x in 0 until SAMPLE_SIZE) if (included(x, y)) {
            val value = gray[y * SAMPLE_SIZE + x]
            sum += value
            count++
            if (value <= DARK_CLIP) dark++
            if (value >= BRIGHT_CLIP) bright++
        }
        val mean = (sum / count).toFloat()

        var varianceSum = 0.0
        var edgeSum = 0.0
        var edgeCount = 0
        // Border cells are skipped so neighbour reads stay in the grid; each cell adds one
        // horizontal and one vertical difference, hence edgeCount += 2 and an average per
        // direction.
        for (y in 1 until SAMPLE_SIZE - 1) for (x in 1 until SAMPLE_SIZE - 1) if (included(x, y)) {
            val centre = y * SAMPLE_SIZE + x
            val deltaMean = gray[centre] - mean
            varianceSum += (deltaMean * deltaMean).toDouble()
            val horizontal = abs(gray[centre + 1] - gray[centre - 1])
            val vertical = abs(gray[centre + SAMPLE_SIZE] - gray[centre - SAMPLE_SIZE])
            edgeSum += (horizontal + vertical).toDouble()
            edgeCount += 2
        }

        val contrast = sqrt((varianceSum / count).toFloat())
        val edgeEnergy = (edgeSum / edgeCount).toFloat()
        val clippedDark = dark / count.toFloat()
        val clippedBright = bright / count.toFloat()
        // Checks run in order, so a face both too dark and blurry reports TOO_DARK.
        val reason = when {
            mean < MIN_BRIGHTNESS || clippedDark > MAX_DARK_CLIP_FRACTION -> Reason.TOO_DARK
            mean > MAX_BRIGHTNESS || clippedBright > MAX_BRIGHT_CLIP_FRACTION -> Reason.TOO_BRIGHT
            contrast < MIN_CONTRAST -> Reason.LOW_CONTRAST
            edgeEnergy < MIN_EDGE_ENERGY -> Reason.BLURRY
            else -> Reason.OK
        }
    
        // Scores 1 between 40 and 220, falling linearly to 0 at 0 and at 255.
        val brightnessScore = when {
            mean < 40f -> (mean / 40f).coerceIn(.0f, 1f)
            mean > 220f -> ((255f - mean) / 35f).coerceIn(.0f, 1f)
            else -> 1f
        }
        val contrastScore = (contrast / 42f).coerceIn(.0f, 1f)
        val blurScore = (edgeEnergy / 12f).coerceIn(.0f, 1f)
        val clipScore = (1f - (clippedDark + clippedBright) * 2.1f).coerceIn(.0f, 1f)
        // The weights sum to 1; mean 120, contrast 21, edgeEnergy 6 and no clipping give .28 + .12
        // + .17 + .14 = .71.
        val score = (.28f * brightnessScore + .24f * contrastScore + .34f * blurScore + .14f * clipScore).coerceIn(.0f, 1f)
        // Acceptance needs both no failing reason and a score of at least .47.
        return FaceQuality(mean, contrast, edgeEnergy, clippedDark, clippedBright, score, acceptable = reason == Reason.OK && score >= MIN_QUALITY_SCORE, reason = reason)
    }
}
