package com.calteria.cyrven.faceguard

import com.calteria.cyrven.security.faceguard.FaceGuardDecisionEngine
import com.calteria.cyrven.security.faceguard.FaceGuardDecisionEngine.Decision
import com.calteria.cyrven.security.faceguard.FaceGuardExposureGate
import com.calteria.cyrven.security.faceguard.FaceGuardLivenessMotion
import com.calteria.cyrven.security.faceguard.FaceGuardQualityAnalyzer
import com.calteria.cyrven.security.faceguard.FaceGuardQualityAnalyzer.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sin

/** The gates a face crop passes before it counts, and the thresholds of the owner/stranger decision. */
class FaceGuardGatesTest {
    private fun crop(value: (Int, Int) -> Float) = FloatArray(112 * 112) { value(it % 112, it / 112).coerceIn(0f, 255f) }

    @Test
    fun qualityGateNamesWhatIsWrongWithTheCrop() {
        val textured = { base: Float, amplitude: Float -> crop { x, y -> base + amplitude * sin(x / 3f) * sin(y / 4f) } }

        assertTrue(FaceGuardQualityAnalyzer.analyzeGray(textured(128f, 60f)).acceptable)
        assertEquals(Reason.TOO_DARK, FaceGuardQualityAnalyzer.analyzeGray(textured(20f, 8f)).reason)
        assertEquals(Reason.TOO_BRIGHT, FaceGuardQualityAnalyzer.analyzeGray(textured(245f, 8f)).reason)
        assertEquals(Reason.LOW_CONTRAST, FaceGuardQualityAnalyzer.analyzeGray(textured(128f, 10f)).reason)
        // Contrast from one soft ramp but almost no edges: a blurred face.
        val blurred = FaceGuardQualityAnalyzer.analyzeGray(crop { x, _ -> 60f + x * 1.2f })
        assertEquals(Reason.BLURRY, blurred.reason)
        assertFalse(blurred.acceptable)
    }

    @Test
    fun exposureGateHoldsAssistedFramesUntilTheLightSettles() {
        val gate = FaceGuardExposureGate()
        fun allow(now: Long, generation: Int, assisted: Boolean, brightness: Float = 120f, dark: Float = 0f) =
            gate.allow(now, generation, assisted, brightness, dark, acceptable = true)

        assertTrue(allow(0, 0, assisted = false))
        // Assisted light: 300 ms after the lighting changed and three steady frames in a row.
        assertFalse(allow(1_000, 1, assisted = true))
        assertFalse(allow(1_100, 1, assisted = true))
        assertFalse(allow(1_200, 1, assisted = true))
        assertTrue(allow(1_300, 1, assisted = true))
        // A jump in brightness starts the count again; so does a new lighting generation.
        assertFalse(allow(1_400, 1, assisted = true, brightness = 160f))
        assertFalse(allow(2_000, 2, assisted = true, brightness = 160f))
        // Under assisted light a face that is still too dark never passes.
        repeat(4) { assertFalse(allow(3_000L + it * 100, 2, assisted = true, brightness = 35f)) }
        assertFalse(gate.allow(4_000, 2, false, 120f, 0f, acceptable = false))
    }

    @Test
    fun decisionNeedsSevenOfNineOwnerScoresAndSixLowScoresForAStranger() {
        val owner = FaceGuardDecisionEngine(0.83f)
        repeat(6) { assertEquals(Decision.WAITING, owner.add(0.90f).decision) }
        assertEquals(Decision.OWNER_CANDIDATE, owner.add(0.90f).decision)
        // One low score in the window blocks the owner.
        assertEquals(Decision.WAITING, owner.add(0.70f).decision)

        // Scores between the reject bound (0.75) and the accept threshold are neither.
        val between = FaceGuardDecisionEngine(0.83f)
        repeat(9) { assertEquals(Decision.WAITING, between.add(0.80f).decision) }

        val stranger = FaceGuardDecisionEngine(0.83f)
        repeat(6) { assertEquals(Decision.WAITING, stranger.add(0.40f).decision) }
        assertEquals(Decision.STRANGER, stranger.add(0.40f).decision)

        // Low scores from frames not fit to judge a stranger never add up to one.
        val unfit = FaceGuardDecisionEngine(0.83f)
        repeat(9) { assertEquals(Decision.WAITING, unfit.add(0.40f, strangerEligible = false).decision) }
    }

    @Test
    fun livenessBlinkCountsOnlyAClosureOf70To900Milliseconds() {
        val motion = FaceGuardLivenessMotion().apply { start(0L, 0f, .9f, .9f, blink = true, turnPositive = true) }
        fun frame(now: Long, eye: Float) = motion.observe(now, 0f, eye, eye).passed

        frame(200L, .9f)
        frame(300L, .1f)
        // Reopened after 20 ms: too short for a blink, and the later open frame must not count it.
        assertFalse(frame(320L, .9f))
        assertFalse(frame(400L, .9f))
        frame(500L, .1f)
        assertTrue(frame(650L, .9f))
    }
}
