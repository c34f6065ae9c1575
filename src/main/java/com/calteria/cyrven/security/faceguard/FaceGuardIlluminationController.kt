/*
 * Drives the lighting for a camera view whose frames are graded for face quality. A
 * FaceGuardLightPolicy picks an action from frame light and recent face quality, and the
 * controller applies it as low-light boost, front torch or full-brightness screen fill. bind must
 * supply a camera before updates have any effect. update and updateFaceQuality run on the UI
 * thread, as do the camera future listeners, and each drops its work if the session counter has
 * moved since it started. bind and release turn torch and boost off, restore the saved window
 * brightness and reset the policy.
 */
package com.calteria.cyrven.security.faceguard

import android.app.Activity
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

class FaceGuardIlluminationController(
    private val activity: Activity,
    private val onModeChanged: (Mode) -> Unit
) {
    /**
     * Grows on every mode change and on each screen-fill dimming step, so comparing two readings
     * shows whether lighting changed between them.
     */
    @Volatile
    var lightingGeneration = 0
        private set

    enum class Mode { NORMAL, LOW_LIGHT_BOOST, FRONT_TORCH, SCREEN_FILL }

    @Volatile
    private var mode = Mode.NORMAL
    private var camera: Camera? = null
    /**
     * bind and release increment this counter. Posted blocks and future listeners compare the
     * value they captured against it, so work from an older binding is ignored.
     */
    private val session = AtomicInteger()
    /**
     * Holds the window brightness from before screen fill; null means there is nothing to restore.
     */
    private var originalScreenBrightness: Float? = null
    private var boostRequested = false
    private var torchEnabled = false
    private var boostFailed = false
    private var torchFailed = false
    private val policy = FaceGuardLightPolicy()
    private var torchPending = false
    private var lastQuality: FaceGuardQualityAnalyzer.FaceQuality? = null
    private var lastQualityAt = 0L
    private var lastBrightnessChange = 0L
    private var fillBrightness = 1f
    val currentMode: Mode get() = mode
    fun bind(camera: Camera) {
        // The counter is incremented before the old camera is touched, so listeners still pending
        // on it stop acting.
        session.incrementAndGet()
        val oldCamera = this.camera
        if (torchEnabled || torchPending) runCatching { oldCamera?.cameraControl?.enableTorch(false) }
        if (boostRequested) runCatching { oldCamera?.cameraControl?.enableLowLightBoostAsync(false) }
        originalScreenBrightness?.let { original ->
            val params = activity.window.attributes
            params.screenBrightness = original
            activity.window.attributes = params
        }
        originalScreenBrightness = null
        // The mode is reset while the old camera is still stored, so onModeChanged fires only when
        // the mode was not already NORMAL.
        setMode(Mode.NORMAL)
        this.camera = camera
        policy.reset()
        boostRequested = false
        boostFailed = false
        torchPending = false
        torchEnabled = false
        torchFailed = false
        lastQuality = null; lastQualityAt = 0L
    }

    fun updateFaceQuality(
        quality: FaceGuardQualityAnalyzer.FaceQuality?
    ) {
        val currentSession = session.get()
        activity.runOnUiThread {
            // Quality reports are also dropped after release, because release clears camera.
            if (currentSession != session.get() || camera == null) return@runOnUiThread
            lastQuality = quality; lastQualityAt = SystemClock.elapsedRealtime()
            // Screen fill dims in steps when the face reads too bright, at most once per 600 ms.
            // For example, brightness goes 1 → .85 → .70 → .55 → .45, with the last step clamped
            // from .40.
            if (mode == Mode.SCREEN_FILL &&
                quality?.reason == FaceGuardQualityAnalyzer.Reason.TOO_BRIGHT &&
                SystemClock.elapsedRealtime() - lastBrightnessChange > 600L &&
                fillBrightness > .45f) {
                fillBrightness = (fillBrightness - .15f).coerceAtLeast(.45f)
                val params = activity.window.attributes
                params.screenBrightness = fillBrightness
                activity.window.attributes = params
                lastBrightnessChange = SystemClock.elapsedRealtime()
                lightingGeneration++
            }
        }
    }

    fun update(
        light: FaceGuardQualityAnalyzer.FrameLight
    ) {
        val currentSession = session.get()
        activity.runOnUiThread {
            val liveCamera = camera ?: return@runOnUiThread
            if (currentSession != session.get() || activity.isFinishing || activity.isDestroyed)
                return@runOnUiThread
            val now = SystemClock.elapsedRealtime()
            // Quality older than 700 ms is ignored, and faceDark then stays null.
            val faceQuality = lastQuality?.takeIf { now - lastQualityAt <= 700L }
            // The face counts as dark when its brightness is below 45, when more than 25% of it is
            // clipped dark, or when it is not acceptable while boost is active.
            val faceDark = faceQuality?.let { it.brightness < 45f || it.clippedDarkFraction >.25f || mode == Mode.LOW_LIGHT_BOOST && !it.acceptable }
            val boostSupported = !boostFailed && runCatching { liveCamera.cameraInfo.isLowLightBoostSupported }.getOrDefault(false)
            // State value 1 means the boost is currently active
            val boostActive = runCatching { liveCamera.cameraInfo.lowLightBoostState.value == 1 }.getOrDefault(false)
            // Torch is offered to the policy only while no request is in flight and none has
            // failed. The last argument reports a torch that is on or pending.
            when (policy.step(now, light.lowLight, light.veryDark, faceDark, boostSupported, boostActive, !torchFailed && !torchPending && liveCamera.cameraInfo.hasFlashUnit(), torchEnabled || torchPending)) {
                FaceGuardLightPolicy.Action.NONE -> Unit
                // Only one boost request runs at a time. A synchronous or asynchronous failure
                // disables boost until the next bind.
                FaceGuardLightPolicy.Action.BOOST -> if (!boostRequested && !boostFailed) {
                    boostRequested = true
                    val boostFuture = runCatching { liveCamera.cameraControl.enableLowLightBoostAsync(true) }.getOrNull()
                    if (boostFuture == null) { boostFailed = true; boostRequested = false } else boostFuture.addListener({
                        // A successful boost sets LOW_LIGHT_BOOST only if torch or screen fill has
                        // not taken over in the meantime.
                        if (currentSession == session.get()) runCatching { boostFuture.get() }.fold({ if (mode != Mode.SCREEN_FILL && !torchEnabled && !torchPending) setMode(Mode.LOW_LIGHT_BOOST) }) { boostFailed = true; boostRequested = false }
                    }, ContextCompat.getMainExecutor(activity))
                }
                FaceGuardLightPolicy.Action.TORCH -> if (!torchPending && !torchEnabled) {
                    torchPending = true
                    // Boost is switched off and marked failed before the torch starts, so the
                    // policy is no longer told boost is supported during this binding.
                    val fallbackOff = runCatching { liveCamera.cameraControl.enableLowLightBoostAsync(false) }.getOrNull(); boostRequested = false; boostFailed = true
                    val continueTorch = {
                        if (currentSession != session.get() || camera != liveCamera || mode == Mode.SCREEN_FILL) {
                            // obsolete request must never reactivate torch
                        } else {
                            val torchFuture = runCatching { liveCamera.cameraControl.enableTorch(true) }.getOrNull()
                            // If enableTorch throws, screen fill is used instead.
                            if (torchFuture == null) { torchPending = false; torchFailed = true; enableScreenFill() }
                            else torchFuture.addListener({
                                if (currentSession == session.get() && camera == liveCamera && mode != Mode.SCREEN_FILL) {
                                    torchPending = false
                                    runCatching { torchFuture.get() }
                                        .onSuccess { torchEnabled = true; setMode(Mode.FRONT_TORCH) }
                                        .onFailure { torchFailed = true; enableScreenFill() }
                                }
                            }, ContextCompat.getMainExecutor(activity))
                        }
                    }
                    // The torch step waits for the boost-off future, or runs at once if that call
                    // threw.
                    if (fallbackOff == null) continueTorch() else fallbackOff.addListener(continueTorch, ContextCompat.getMainExecutor(activity))
                }
                FaceGuardLightPolicy.Action.FILL -> {
                    // An active or pending torch is cleared before the screen fill starts.
                    if (torchEnabled || torchPending) { liveCamera.cameraControl.enableTorch(false); torchEnabled = false; torchPending = false }
                    enableScreenFill()
                }
            }
        }
    }

    private fun enableScreenFill() {
        if (mode == Mode.SCREEN_FILL)
            return

        // Only the first saved value is kept, so re-entering fill never stores an already raised
        // brightness.
        if (originalScreenBrightness == null) {
            originalScreenBrightness = activity.window.attributes.screenBrightness
        }
        fillBrightness = 1f
        // Marking the change time makes the first dimming step wait 600 ms after the fill starts.
        lastBrightnessChange = SystemClock.elapsedRealtime()
        val params = activity.window.attributes
        params.screenBrightness = fillBrightness
        activity.window.attributes = params

        setMode(Mode.SCREEN_FILL)
    }

    private fun setMode(value: Mode) {
        // Repeated calls with the same mode neither bump lightingGeneration nor call
        // onModeChanged.
        if (mode == value) return
        mode = value; lightingGeneration++; onModeChanged(value)
    }

    fun release() {
        // The counter is incremented on the caller's thread, so pending work is cancelled at once.
        // The posted block itself also yields to any later bind or release.
        val currentSession = session.incrementAndGet()
        activity.runOnUiThread {
            if (currentSession != session.get()) return@runOnUiThread
            val oldCamera = camera
            if (torchEnabled || torchPending) runCatching { oldCamera?.cameraControl?.enableTorch(false) }
            if (boostRequested) runCatching { oldCamera?.cameraControl?.enableLowLightBoostAsync(false) }
            originalScreenBrightness?.let { brightness ->
                val params = activity.window.attributes
                params.screenBrightness = brightness
                activity.window.attributes = params
            }
            // boostFailed and torchFailed are left as they are here; bind clears them.
            originalScreenBrightness = null; camera = null; torchEnabled = false; torchPending = false; boostRequested = false; policy.reset(); setMode(Mode.NORMAL)
        }
    }
}
