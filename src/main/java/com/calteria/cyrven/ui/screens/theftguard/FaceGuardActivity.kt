/*
 * Runs the front-camera face check that either enrolls the owner's face template or verifies a
 * live face against the stored one, and draws the screen for both. Frames go from CameraX analysis
 * on one executor thread through ML Kit detection, then through face-count, track, size, pose,
 * crop, quality and exposure gates, and then to enrollment sampling or to identity voting plus a
 * liveness challenge. One AtomicBoolean, terminalState, marks the single final outcome: the paths
 * that end a session claim it with compareAndSet, release the illumination, report the result and
 * finish after a short delay. The screen is driven by one Compose state object that is replaced as
 * a whole, and the composables below only render it and forward button presses back.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface as MaterialSurface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size as GeometrySize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.calteria.cyrven.security.faceguard.FaceGuardAlignment
import com.calteria.cyrven.security.faceguard.FaceGuardCapturePolicy
import com.calteria.cyrven.security.faceguard.FaceGuardDecisionEngine
import com.calteria.cyrven.security.faceguard.FaceGuardEnrollmentCommit
import com.calteria.cyrven.security.faceguard.FaceGuardEnrollmentSession
import com.calteria.cyrven.security.faceguard.FaceGuardExposureGate
import com.calteria.cyrven.security.faceguard.FaceGuardIdentityEngine
import com.calteria.cyrven.security.faceguard.FaceGuardIlluminationController
import com.calteria.cyrven.security.faceguard.FaceGuardImageUtils
import com.calteria.cyrven.security.faceguard.FaceGuardLivenessEngine
import com.calteria.cyrven.security.faceguard.FaceGuardLivenessIdentityGuard
import com.calteria.cyrven.security.faceguard.FaceGuardLocalDescriptorEngine
import com.calteria.cyrven.security.faceguard.FaceGuardQualityAnalyzer
import com.calteria.cyrven.security.faceguard.FaceGuardRecoverySession
import com.calteria.cyrven.security.faceguard.FaceGuardRotationSearch
import com.calteria.cyrven.security.faceguard.FaceGuardStore
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockRuntime
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Three intent builders select the behavior: enrollment, lock-screen verification that reports to
 * the overlay service and offers recovery, or an owner check that only returns an activity result.
 */
class FaceGuardActivity : ComponentActivity() {
    companion object {
        /**
         * The mode is read from the intent and defaults to MODE_VERIFY. The screen composable
         * compares mode with the literal 1 for enrollment, so these values and those checks must
         * change together.
         */
        const val MODE_ENROLL = 1
        const val MODE_VERIFY = 2

        private const val EXTRA_MODE = "face_guard_mode"
        private const val EXTRA_RECOVERY_MODE = "face_guard_recovery_mode"
        private const val EXTRA_RETURN_RESULT_ONLY = "face_guard_return_result_only"
        /**
         * Frames that arrive less than 45 ms after the last accepted one are closed before any
         * work, which caps analysis at about 22 frames per second.
         */
        private const val ANALYSIS_INTERVAL_MS = 45L
        /**
         * In verification, at most one identity descriptor is computed every 70 ms, whatever the
         * frame rate.
         */
        private const val DESCRIPTOR_INTERVAL_MS = 70L
        /**
         * These two intervals throttle how often identity guidance and quality or low-light
         * guidance rewrite the status card.
         */
        private const val IDENTITY_UI_INTERVAL_MS = 320L
        private const val QUALITY_UI_INTERVAL_MS = 420L
        /**
         * Minimum gap between enrollment samples. The sample count is only the divisor for
         * enrollment progress, so 4 stored samples show 4 / 9, about 0.44.
         */
        private const val ENROLLMENT_SAMPLE_INTERVAL_MS = 180L
        private const val ENROLLMENT_SAMPLE_COUNT = 9

        private const val ENROLL_CENTER_TARGET = 3

        private const val ENROLL_SIDE_TARGET = 3

        /**
         * Compared with the face box's shorter side over the frame's shorter side. With a
         * 480-pixel short side the box side must be at least 96 px and at most 432 px.
         */
        private const val MIN_FACE_FRACTION = 0.20f

        private const val MAX_FACE_FRACTION = 0.90f
        /**
         * Once identity matches, liveness must pass within 8 s; after that the challenge is
         * dropped and restarts on the next matching frame.
         */
        private const val MAX_LIVENESS_MS = 8_000L
        /**
         * If more than 900 ms passes between descriptors, the gathered votes and liveness state
         * are discarded so evidence from separate moments is never combined.
         */
        private const val MAX_EVIDENCE_GAP_MS = 900L
        /**
         * A stranger decision only ends the session once at least 1.1 s has passed since the first
         * descriptor of the current evidence run.
         */
        private const val MIN_STRANGER_DECISION_MS = 1_100L
        /**
         * These delays keep the success or failure screen visible briefly before the activity
         * finishes.
         */
        private const val VERIFY_SUCCESS_DELAY_MS = 170L
        private const val VERIFY_FAILURE_DELAY_MS = 360L
        private const val ENROLLMENT_SUCCESS_DELAY_MS = 520L

        /**
         * Only the mode extra is set, so recovery mode and result-only mode read as false.
         */
        fun enrollmentIntent(context: Context): Intent = Intent(context, FaceGuardActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_ENROLL)

        /**
         * In this file recoveryMode only changes the initial title; the recovery session and
         * overlay reporting depend on result-only mode being off.
         */
        fun verificationIntent(context: Context, recoveryMode: Boolean): Intent =
            Intent(context, FaceGuardActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_VERIFY)
                .putExtra(EXTRA_RECOVERY_MODE, recoveryMode)

        /**
         * The caller gets RESULT_OK or RESULT_CANCELED. No recovery session is begun, no overlay
         * is notified, and the user may cancel with back or the cancel action.
         */
        fun ownerCheckIntent(context: Context): Intent = Intent(context, FaceGuardActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_VERIFY)
            .putExtra(EXTRA_RETURN_RESULT_ONLY, true)
    }

    /**
     * Set to true once by whichever path ends the session first. Every later terminal path sees it
     * already set and does nothing, and frame analysis stops reading faces.
     */
    private val terminalState = AtomicBoolean(false)

    private val resolved: Boolean
        get() = terminalState.get()
    /**
     * The commit object receives this same flag, so its cancel and save results and the terminal
     * paths here work on one shared state.
     */
    private val enrollmentCommit = FaceGuardEnrollmentCommit(terminalState)
    /**
     * Lets only one frame be inside ML Kit at a time. It is set before detector.process and
     * cleared in the finally block of both result listeners; frames arriving meanwhile are closed
     * unused.
     */
    private val processingFrame = AtomicBoolean(false)

    private var mode = MODE_VERIFY
    private var recoveryMode = false
    private var returnResultOnly = false
    /**
     * Analysis and the detector's result listeners all run on this one thread, so the per-frame
     * fields are read and written in sequence.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var detector: FaceDetector
    /**
     * Handed to the recovery session when lock verification starts. When run, it hops to the main
     * thread and finishes with RESULT_OK, but only if no other outcome has claimed the terminal
     * flag first.
     */
    private val recoveryCompleted = Runnable {
        runOnUiThread {
            if (terminalState.compareAndSet(false, true)) {
                illuminationController.release()
                setResult(Activity.RESULT_OK)
                finishAndRemoveTask()
            }
        }
    }

    /**
     * Stays 0 when no recovery session was begun (enrollment and owner checks), yet it is still
     * passed to end() in onDestroy.
     */
    private var recoverySessionToken = 0L
    @Volatile
    private var recoveryHandoff = false
    private var previewView: PreviewView? = null
    /**
     * Each assignment replaces the whole state object, which recomposes the screen.
     */
    private var uiState by mutableStateOf(FaceGuardUiState())

    private lateinit var store: FaceGuardStore
    /**
     * Null when the engine constructor throws; the enrollment and verification paths then return
     * before producing a descriptor.
     */
    private var embeddingEngine: FaceGuardLocalDescriptorEngine? = null
    private var identityEngine: FaceGuardIdentityEngine? = null
    /**
     * The template, identity engine, decision engine and liveness guard are built only in
     * verification, from the stored template; processVerification returns early while any of them
     * is null.
     */
    private var verificationTemplate: FaceGuardStore.FaceGuardTemplate? = null
    private var decisionEngine: FaceGuardDecisionEngine? = null
    private var livenessIdentityGuard: FaceGuardLivenessIdentityGuard? = null
    private var boundCamera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * Set on the main thread after the camera is bound and read on the analyzer thread, hence
     * volatile.
     */
    @Volatile
    private var cameraStarted = false
    private var lastAnalyzeRequestedAt = 0L
    private var lastQualityUiAt = 0L

    /**
     * Written on the main thread when metering starts and read on the analyzer thread to mark
     * exposure as assisted for 700 ms afterwards.
     */
    @Volatile
    private var lastFaceMeterAt = 0L
    private lateinit var illuminationController: FaceGuardIlluminationController
    /**
     * Mirrors the controller's mode through its callback; it feeds the low-light messages and is
     * copied into every UI state built by updateUi.
     */
    private var illuminationMode = FaceGuardIlluminationController.Mode.NORMAL
    private val exposureGate = FaceGuardExposureGate()
    /**
     * Bumped on every illumination mode change and every new metering action, and passed to the
     * exposure gate as the lighting generation.
     */
    private val exposureGeneration = AtomicInteger()

    /**
     * NaN means no metering point yet. The finite check then treats the next face as moved, so
     * that metering also requests focus.
     */
    private var lastFaceMeterX = Float.NaN
    private var lastFaceMeterY = Float.NaN
    /**
     * Compared with the controller's lightingGeneration so a lighting change re-meters even when
     * the face has not moved.
     */
    private var lastMeterLightGeneration = -1

    private val enrollmentSession = FaceGuardEnrollmentSession()
    /**
     * Chooses the rotation given to ML Kit from the frame's reported rotation, and after each
     * detection is told whether exactly one face was found.
     */
    private val rotationSearch = FaceGuardRotationSearch()
    private var lastDescriptorAt = 0L
    /**
     * 0 means no descriptor yet in the current evidence run. It is set by the first descriptor and
     * cleared by every reset, which restarts the stranger timer.
     */
    private var verifyStartedAt = 0L

    private val livenessEngine = FaceGuardLivenessEngine()

    /**
     * True while a liveness challenge runs for a face that passed the identity vote.
     */
    private var identityMatched = false

    private var bestSimilarity = -1f
    /**
     * Set when the camera starts, so the first identity guidance waits a full 320 ms.
     */
    private var lastGuidanceAt = 0L

    /**
     * ML Kit tracking id of the face being verified. A different id means another face entered, so
     * the evidence is reset.
     */
    private var lastVerificationTrackingId: Int? = null
    private var livenessStartedAt = 0L

    private var lastEnrollmentSampleAt = 0L
    /**
     * 0 while a face is visible; otherwise the time the face first disappeared during enrollment.
     */
    private var enrollmentMissingSince = 0L
    private var enrollmentRetryUntil = 0L
    private var lastEnrollmentTrackingId: Int? = null
    /**
     * Built anew on each read by mapping the session's samples to their descriptors.
     */
    private val enrollmentSamples: List<FloatArray>
        get() = enrollmentSession.samples.map { it.descriptor }
    private val enrollCenterCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.CENTER)
    private val enrollSideNegativeCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.NEGATIVE_SIDE)
    private val enrollSidePositiveCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.POSITIVE_SIDE)

    /**
     * The callback runs only after the system permission prompt returns. Denial in verification
     * goes through the non-suspicious failure path, which shows the reason and keeps the session
     * open; in enrollment it shows an error state.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCameraIfPossible()
        } else if (mode == MODE_VERIFY) {
            failVerification("Kamera izni kaldırıldığı için yüz doğrulaması yapılamadı.")
        } else {
            updateUi(
                "Kamera izni gerekli",
                "Face Guard, yüzünüzü yalnızca cihaz üzerinde doğrulamak için ön kamera iznine ihtiyaç duyar.",
                progress = 0f,
                error = true
            )
        }
    }

    /**
     * Across a pause, faceBusy stays true only while the recovery activity is in front and the
     * session is unresolved; any other pause clears it.
     */
    override fun onPause() {
        AntivixDeviceLockRuntime.faceBusy = recoveryHandoff && !resolved
        super.onPause()
    }

    /**
     * Setup order matters: extras decide the mode, the detector and illumination controller must
     * exist before the camera can bind, and the engines and template are loaded before content is
     * set. In verification, setup failures here use the non-suspicious path, which shows the
     * reason and does not end the session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AntivixDeviceLockRuntime.faceBusy = true
        super.onCreate(savedInstanceState)
        // A missing mode extra selects verification.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_VERIFY)
        recoveryMode = intent.getBooleanExtra(EXTRA_RECOVERY_MODE, false)
        returnResultOnly = intent.getBooleanExtra(EXTRA_RETURN_RESULT_ONLY, false)

        store = FaceGuardStore(this)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // Landmarks and classification are requested and contours are off. Tracking is enabled
        // because handleFaces compares trackingId values between frames, and the minimum face size
        // matches MIN_FACE_FRACTION.
        detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.20f)
                .enableTracking()
                .build()
        )
        // The generation is bumped before the new mode is stored, so the exposure gate sees a
        // fresh generation for frames lit under the new mode.
        illuminationController = FaceGuardIlluminationController(this) { newMode ->
            exposureGeneration.incrementAndGet()
            illuminationMode = newMode
            uiState = uiState.copy(illuminationMode = newMode)
        }

        // A recovery session begins only for lock verification; its token is refreshed before a
        // handoff and ended in onDestroy.
        if (mode == MODE_VERIFY && !returnResultOnly) {
            recoverySessionToken = FaceGuardRecoverySession.begin(recoveryCompleted)
        }

        configureSecureFullscreen()

        uiState = when (mode) {
            MODE_ENROLL -> FaceGuardUiState(
                title = "Yüzünüzü kaydedin",
                message = "Kameraya bakın, ardından başınızı yavaşça iki yana çevirin.",
                stage = FaceGuardStage.ENROLLING
            )
            else -> FaceGuardUiState(
                title = if (recoveryMode) "Cihaz sahibi doğrulanıyor" else "Face Guard hazır",
                message = "Kameraya bakın. Kayıtlı sahip kimliği ve canlılık birlikte doğrulanacak.",
                stage = FaceGuardStage.SEARCHING
            )
        }

        // Any exception from the engine constructor becomes null.
        embeddingEngine = runCatching { FaceGuardLocalDescriptorEngine(this) }.getOrNull()
        if (embeddingEngine == null) {
            if (mode == MODE_VERIFY) {
                failVerification("Face Guard yerel kimlik motoru başlatılamadı. Erişim reddedildi.")
            } else {
                failEnrollment("Face Guard yerel kimlik motoru başlatılamadı.")
            }
        }

        if (mode == MODE_VERIFY && !resolved) {
            // A missing template and a template the identity engine rejects each stop the
            // verification engines from being built.
            verificationTemplate = store.loadTemplate()
            val template = verificationTemplate
            if (template == null) {
                failVerification("Kayıtlı yüz bulunamadı. Yüzünüzü ayarlardan kaydedin.")
            } else {
                identityEngine = runCatching { FaceGuardIdentityEngine(template) }.getOrNull()
                if (identityEngine == null) {
                    failVerification("Face Guard yüz kaydı geçersiz. Yüzünüzü yeniden kaydedin.")
                } else {
                    // The decision engine and the liveness guard share the template's threshold as
                    // the accept level; the guard's reject level is derived from it by
                    // rejectThreshold.
                    decisionEngine = FaceGuardDecisionEngine(template.threshold)
                    livenessIdentityGuard = FaceGuardLivenessIdentityGuard(
                        acceptThreshold = template.threshold,
                        rejectThreshold = FaceGuardIdentityEngine.rejectThreshold(template.threshold)
                    )
                }
            }
        }

        // Cancel is offered in enrollment and owner checks. Manual and voice recovery are offered
        // only in lock verification and only when the recovery auth settings enable them, read
        // through a new TheftGuardRecoveryAuth each time this content composes.
        setContent {
            MaterialTheme {
                FaceGuardProfessionalScreen(
                    state = uiState,
                    mode = mode,
                    canCancel = mode == MODE_ENROLL || returnResultOnly,
                    manualAvailable = mode == MODE_VERIFY &&
                        !returnResultOnly &&
                        TheftGuardRecoveryAuth(this).manualEnabled(),
                    voiceAvailable = mode == MODE_VERIFY &&
                        !returnResultOnly &&
                        TheftGuardRecoveryAuth(this).voiceEnabled(),
                    onManual = { openExistingRecovery(voice = false) },
                    onVoice = { openExistingRecovery(voice = true) },
                    onPreviewCreated = { view ->
                        previewView = view
                        ensureCameraPermissionAndStart()
                    },
                    onCancelEnrollment = {
                        if (mode == MODE_ENROLL || returnResultOnly) {
                            // The press finishes with RESULT_CANCELED when the commit accepts the
                            // cancel or an error is shown; otherwise it is ignored.
                            if (enrollmentCommit.cancel() || uiState.error) {
                                setResult(Activity.RESULT_CANCELED)
                                finish()
                            }
                        }
                    }
                )
            }
        }

        // The overlay service is told only for lock verification that has not already resolved
        // during setup.
        if (mode == MODE_VERIFY && !returnResultOnly && !resolved) {
            TheftGuardOverlayService.notifyFaceGuardStarted(this)
        }
    }

    /**
     * faceBusy is set again on every resume because onPause may have cleared it.
     */
    override fun onResume() {
        AntivixDeviceLockRuntime.faceBusy = true
        super.onResume()
        configureImmersiveMode()
        // Returning from recovery: the handoff ends, all evidence and tracking are discarded, and
        // illumination is rebound. Clearing the last metering point and time makes the next face
        // meter again with focus.
        if (recoveryHandoff) {
            recoveryHandoff = false
            resetVerificationEvidence(clearTracking = true)
            boundCamera?.let { camera ->
                illuminationController.bind(camera)
                lastFaceMeterX = Float.NaN
                lastFaceMeterAt = 0L
            }
        }
    }

    /**
     * Leaving the screen during lock verification counts as suspicious unless it is a
     * configuration change, the activity is finishing or a recovery handoff is in progress; the
     * suspicious path ends the session and reports failure.
     */
    override fun onStop() {
        super.onStop()
        if (
            mode == MODE_VERIFY &&
            !resolved &&
            !recoveryHandoff &&
            !isChangingConfigurations &&
            !isFinishing
        ) {
            failVerification("Yüz doğrulama ekranından çıkılmaya çalışıldı.", suspicious = true)
        }
    }

    /**
     * Each close is wrapped in runCatching so one failing close does not skip the rest, and
     * shutdownNow interrupts analysis work still queued on the executor.
     */
    override fun onDestroy() {
        AntivixDeviceLockRuntime.faceBusy = false
        enrollmentCommit.cancel()
        FaceGuardRecoverySession.end(recoverySessionToken)
        orientationListener?.disable()
        imageAnalysis?.clearAnalyzer()
        illuminationController.release()
        runCatching { embeddingEngine?.close() }
        embeddingEngine = null
        runCatching { detector.close() }
        runCatching { cameraExecutor.shutdownNow() }
        super.onDestroy()
    }

    /**
     * Only enrollment asks for the camera permission. Verification without it goes straight to the
     * non-suspicious failure message.
     */
    private fun ensureCameraPermissionAndStart() {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            startCameraIfPossible()
        } else if (mode == MODE_VERIFY) {
            failVerification("Kamera izni olmadığı için Antivix yüz doğrulaması çalıştırılamadı.")
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Returns when the camera is already running, the session is resolved or the preview view does
     * not exist yet. The provider listener runs on the main executor.
     */
    private fun startCameraIfPossible() {
        if (cameraStarted || resolved) return
        val view = previewView ?: return
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // The provider future can complete after the activity has resolved or started
            // finishing, so nothing is bound then.
            if (resolved || isFinishing) return@addListener
            val cameraProvider = runCatching { providerFuture.get() }.getOrNull()
            if (cameraProvider == null) {
                handleCameraStartFailure()
                return@addListener
            }

            val preview = androidx.camera.core.Preview.Builder().build().apply {
                setSurfaceProvider(view.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops older frames while analyze is busy, and the target rotation
            // starts from the display's current rotation.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(Size(640, 480))
                .setTargetRotation(view.display?.rotation ?: Surface.ROTATION_0)
                .build().apply {
                    setAnalyzer(cameraExecutor) { frame ->
                        analyze(frame)
                    }
                }

            runCatching {
                // Everything is unbound first so only this preview and analysis pair is bound to
                // the lifecycle.
                cameraProvider.unbindAll()
                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                val camera = cameraProvider.bindToLifecycle(this, selector, preview, analysis)
                imageAnalysis = analysis
                // Keeps the analysis rotation in step with how the device is held.
                orientationListener = object : OrientationEventListener(this) {
                    override fun onOrientationChanged(orientation: Int) {
                        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                        // Each range is 90 degrees wide around a device orientation. Turning the
                        // device to about 90 degrees maps to ROTATION_270, and readings from 315
                        // up through 44 wrap to ROTATION_0.
                        analysis.targetRotation = when (orientation) {
                            in 45 until 135 -> Surface.ROTATION_270
                            in 135 until 225 -> Surface.ROTATION_180
                            in 225 until 315 -> Surface.ROTATION_90
                            else -> Surface.ROTATION_0
                        }
                    }
                }.also { listener ->
                    if (listener.canDetectOrientation()) {
                        listener.enable()
                    }
                }
                boundCamera = camera
                illuminationController.bind(camera)
                // The analyzer is attached before binding, but frames are closed unread until this
                // flag is set.
                cameraStarted = true
                verifyStartedAt = 0L
                lastGuidanceAt = SystemClock.elapsedRealtime()
                updateUi(
                    title = if (mode == MODE_ENROLL) "Yüzünüz hazırlanıyor" else "Yüzünüz aranıyor",
                    message = if (mode == MODE_ENROLL) {
                        "Kameraya bakın, ardından başınızı yavaşça iki yana çevirin."
                    } else {
                        "Yüzünüzün kamerada görünmesi yeterli."
                    },
                    progress = 0.06f,
                    error = false,
                    stage = if (mode == MODE_ENROLL) FaceGuardStage.ENROLLING else FaceGuardStage.SEARCHING
                )
            }.onFailure {
                // Any exception while binding, including from bindToLifecycle, goes to the same
                // failure handler.
                handleCameraStartFailure()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Converts the face box centre to sensor coordinates and normalizes it to 0..1 for the
     * movement test. On the main thread it starts a metering action at most every 700 ms, and only
     * when the face moved by more than 0.08 on either axis or the lighting generation changed.
     */
    private fun meterForFace(frame: ImageProxy, face: Face, rotationDegrees: Int) {
        val centerX = FaceGuardAlignment.toSensor(
            face.boundingBox.exactCenterX(),
            face.boundingBox.exactCenterY(),
            frame.width,
            frame.height,
            rotationDegrees
        )
        val sensorWidth = frame.width
        val sensorHeight = frame.height
        val targetX = (centerX.x / sensorWidth).coerceIn(0f, 1f)
        val targetY = (centerX.y / sensorHeight).coerceIn(0f, 1f)
        runOnUiThread {
            // State is checked again on the main thread because it may have changed after the
            // request was posted from the analyzer thread.
            if (resolved || recoveryHandoff) return@runOnUiThread
            val camera = boundCamera ?: return@runOnUiThread
            val analysis = imageAnalysis ?: return@runOnUiThread
            val now = SystemClock.elapsedRealtime()
            if (lastFaceMeterAt > 0L && now - lastFaceMeterAt < 700L) return@runOnUiThread
            // Example: a last point of (0.50, 0.40) and a new one of (0.55, 0.40) is not a move,
            // since 0.05 is at most 0.08. With unchanged lighting generation the request is
            // skipped.
            val moved = !lastFaceMeterX.isFinite() ||
                abs(targetX - lastFaceMeterX) > 0.08f ||
                abs(targetY - lastFaceMeterY) > 0.08f
            val lightChanged = lastMeterLightGeneration != illuminationController.lightingGeneration
            if (!moved && !lightChanged) return@runOnUiThread
            runCatching {
                // The factory uses the frame size and the analysis use case, so the point's
                // coordinates are read in that sensor space; 0.24 is the metering area size.
                val factory = SurfaceOrientedMeteringPointFactory(
                    sensorWidth.toFloat(),
                    sensorHeight.toFloat(),
                    analysis
                )
                val focusPoint = factory.createPoint(centerX.x, centerX.y, 0.24f)
                // Exposure and white balance always follow the face; focus only when it moved.
                val action = FocusMeteringAction.Builder(
                    focusPoint,
                    FocusMeteringAction.FLAG_AE or FocusMeteringAction.FLAG_AWB or
                        (if (moved) FocusMeteringAction.FLAG_AF else 0)
                )
                    .disableAutoCancel()
                    .build()
                camera.cameraControl.startFocusAndMetering(action)
                lastFaceMeterX = targetX
                lastFaceMeterY = targetY
                lastFaceMeterAt = now
                lastMeterLightGeneration = illuminationController.lightingGeneration
                // Raising the generation tells the exposure gate that metering just changed.
                exposureGeneration.incrementAndGet()
            }
        }
    }

    /**
     * In verification a camera failure only shows a message through the non-suspicious path. In
     * enrollment the error state lets the cancel action finish the activity.
     */
    private fun handleCameraStartFailure() {
        if (mode == MODE_VERIFY) {
            failVerification("Ön kamera başlatılamadı.")
        } else {
            updateUi(
                title = "Kamera başlatılamadı",
                message = "Ön kamera başka bir uygulama tarafından kullanılıyor olabilir.",
                progress = 0f,
                error = true
            )
        }
    }

    /**
     * Each exit path closes the frame exactly once: CameraX delivers no further frames until the
     * current one is closed. The steps run in order: state check, rate limit, light measurement,
     * single-frame gate, then detection.
     */
    private fun analyze(frame: ImageProxy) {
        if (resolved || recoveryHandoff || !cameraStarted) {
            frame.close()
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastAnalyzeRequestedAt < ANALYSIS_INTERVAL_MS) {
            frame.close()
            return
        }
        // The timestamp is stored before the processing gate, so a frame dropped by that gate
        // still uses up the 45 ms interval.
        lastAnalyzeRequestedAt = now

        // Light is measured on every rate-limited frame, even while another frame is still in
        // detection. Measurement failures are ignored, and the very-dark message shares the 420 ms
        // quality throttle.
        runCatching {
            FaceGuardQualityAnalyzer.analyzeFrameLight(frame)
        }.getOrNull()?.let { frameLight ->
            illuminationController.update(frameLight)
            if (frameLight.veryDark && now - lastQualityUiAt >= QUALITY_UI_INTERVAL_MS) {
                lastQualityUiAt = now
                updateUi(
                    title = "Düşük ışık algılandı",
                    message = illuminationMessage(),
                    progress = currentProgress().coerceAtLeast(0.10f),
                    error = false,
                    stage = FaceGuardStage.LIGHTING
                )
            }
        }

        if (!processingFrame.compareAndSet(false, true)) {
            frame.close()
            return
        }
        val mediaImage = frame.image
        if (mediaImage == null) {
            processingFrame.set(false)
            frame.close()
            return
        }

        val analysisRotation = rotationSearch.rotation(frame.imageInfo.rotationDegrees)
        val input = InputImage.fromMediaImage(mediaImage, analysisRotation)
        // Both listeners run on the camera executor, so handleFaces stays on the analyzer thread.
        // The frame remains open until a listener finishes because handleFaces reads its pixels
        // for the crop.
        detector.process(input)
            .addOnSuccessListener(cameraExecutor) { faces ->
                try {
                    rotationSearch.observed(faces.size == 1)
                    handleFaces(frame, faces, analysisRotation)
                } catch (_: Throwable) {
                    if (mode == MODE_VERIFY) {
                        failVerification("Yüz analizi sırasında güvenli doğrulama tamamlanamadı.")
                    }
                } finally {
                    processingFrame.set(false)
                    frame.close()
                }
            }
            .addOnFailureListener(cameraExecutor) {
                try {
                    if (mode == MODE_VERIFY) {
                        failVerification("Yüz algılama motoru çalıştırılamadı.")
                    }
                } finally {
                    processingFrame.set(false)
                    frame.close()
                }
            }
    }

    /**
     * Gates run in a fixed order: face count, track change, stale evidence, face size, pose,
     * descriptor interval, crop, quality and exposure. In verification, every rejection resets the
     * evidence, so votes only build up over consecutive usable frames of one face.
     */
    private fun handleFaces(frame: ImageProxy, faces: List<Face>, rotationDegrees: Int) {
        if (resolved || recoveryHandoff) return
        // Not exactly one face: in enrollment, several faces discard all samples. With no face,
        // the first missing frame starts a timer, and every frame after 1.2 s without a face
        // starts a new session track.
        if (faces.size != 1) {
            exposureGate.resetStability()
            illuminationController.updateFaceQuality(null)
            if (mode == MODE_ENROLL) {
                val now = SystemClock.elapsedRealtime()
                if (faces.size > 1) {
                    resetEnrollmentEvidence()
                } else if (enrollmentMissingSince == 0L) {
                    enrollmentMissingSince = now
                } else if (now - enrollmentMissingSince > 1_200L) {
                    enrollmentSession.newTrack()
                }
            }
            // In verification, any frame without exactly one face clears both evidence and the
            // tracking id.
            if (mode == MODE_VERIFY) {
                resetVerificationEvidence(clearTracking = true)
            }
            updateUi(
                title = if (faces.isEmpty()) "Yüzünüzü kameraya getirin" else "Kadrajda tek yüz olmalı",
                message = when {
                    faces.isEmpty() && illuminationMode == FaceGuardIlluminationController.Mode.SCREEN_FILL ->
                        "Ekran aydınlatması açık. Yüzünüzü çerçevenin ortasına getirin."
                    faces.isEmpty() -> "Yüz net şekilde görünene kadar kimlik kararı verilmeyecek."
                    else -> "Güvenlik için aynı anda yalnızca tek yüz doğrulanabilir."
                },
                progress = currentProgress(),
                error = false,
                stage = FaceGuardStage.SEARCHING
            )
            return
        }

        val face = faces.first()
        // Metering is started before the size and quality gates, so exposure keeps following a
        // face that is still too small or too dark.
        meterForFace(frame, face, rotationDegrees)
        enrollmentMissingSince = 0L
        if (mode == MODE_ENROLL) {
            val trackId = face.trackingId
            // A changed tracking id during enrollment starts a new track in the session; a null id
            // leaves the last known id in place.
            if (trackId != null && lastEnrollmentTrackingId != null && trackId != lastEnrollmentTrackingId) {
                enrollmentSession.newTrack()
            }
            if (trackId != null) lastEnrollmentTrackingId = trackId
        }
        if (mode == MODE_VERIFY) {
            // A gap of more than 900 ms since the last descriptor discards the evidence but keeps
            // the tracking id.
            if (lastDescriptorAt > 0L && SystemClock.elapsedRealtime() - lastDescriptorAt > MAX_EVIDENCE_GAP_MS) {
                exposureGate.resetStability()
                resetVerificationEvidence(clearTracking = false)
            }
            val trackId = face.trackingId
            if (trackId != null && lastVerificationTrackingId != null && trackId != lastVerificationTrackingId) {
                exposureGate.resetStability()
                resetVerificationEvidence(clearTracking = false)
            }
            if (trackId != null) lastVerificationTrackingId = trackId
            // Liveness observes every single-face frame before the size and quality gates, so its
            // view of the face is not limited to frames that pass them.
            livenessEngine.observe(face)
        }

        // Example: a 200 by 240 box in a 640 by 480 frame gives 200 / 480, about 0.42, which lies
        // between the 0.20 and 0.90 limits.
        val faceFraction = minOf(face.boundingBox.width(), face.boundingBox.height()) /
            minOf(frame.width, frame.height).toFloat()
        if (faceFraction < MIN_FACE_FRACTION) {
            exposureGate.resetStability()
            if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
            updateUi(
                title = "Biraz yaklaşın",
                message = "Yüzünüz güvenli doğrulama için kadrajda biraz daha büyük görünmeli.",
                progress = currentProgress(),
                error = false,
                stage = FaceGuardStage.POSITIONING
            )
            return
        }
        if (faceFraction > MAX_FACE_FRACTION) {
            exposureGate.resetStability()
            if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
            updateUi(
                title = "Biraz uzaklaşın",
                message = "Yüzünüzün tamamının görünmesi için telefonu biraz uzaklaştırın.",
                progress = currentProgress(),
                error = false,
                stage = FaceGuardStage.POSITIONING
            )
            return
        }
        // The pose test takes yaw, pitch and roll and is told whether this is enrollment.
        if (!FaceGuardCapturePolicy.usablePose(face.headEulerAngleY, face.headEulerAngleX, face.headEulerAngleZ, enrolling = mode == MODE_ENROLL)) {
            if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
            updateUi(
                title = "Yüzünüzün biraz daha fazlası görünmeli",
                message = "İki gözünüz kamerada görünsün.",
                progress = currentProgress(),
                error = false,
                stage = FaceGuardStage.POSITIONING
            )
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Only verification uses this interval; enrollment spaces its samples by its own interval.
        // The timestamp is taken before the crop and quality gates, so a rejected frame still uses
        // up the slot.
        if (mode == MODE_VERIFY && now - lastDescriptorAt < DESCRIPTOR_INTERVAL_MS) return
        if (mode == MODE_VERIFY) lastDescriptorAt = now

        // Enrollment always crops with version 360; verification uses the identity engine's
        // descriptor version and returns when that engine is missing.
        val version = if (mode == MODE_ENROLL) 360 else identityEngine?.descriptorVersion ?: return
        // A null crop leads to positioning guidance and, in verification, a reset of the evidence.
        val face0299 = FaceGuardImageUtils.cropIdentityGray(frame, face, rotationDegrees, version)
        if (face0299 == null) {
            if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
            updateUi(
                title = "Yüz görüntüsü hazırlanıyor",
                message = "İki gözünüz ve ağzınız kamerada görünsün.",
                progress = currentProgress(),
                error = false,
                stage = FaceGuardStage.POSITIONING
            )
            return
        }

        // The crop buffer is zeroed in finally on every path once the frame has been handled.
        try {
            val quality = FaceGuardQualityAnalyzer.analyzeGray(face0299)
            illuminationController.updateFaceQuality(quality)
            val lightingMode = illuminationController.currentMode
            // The gate is consulted before the quality test, so it sees every cropped frame,
            // including unacceptable ones. Exposure counts as assisted when lighting is not NORMAL
            // or metering started within the last 700 ms.
            val exposureReady = exposureGate.allow(
                now = SystemClock.elapsedRealtime(),
                lightingGeneration = exposureGeneration.get(),
                assisted = lightingMode != FaceGuardIlluminationController.Mode.NORMAL ||
                    SystemClock.elapsedRealtime() - lastFaceMeterAt < 700L,
                brightness = quality.brightness,
                clippedDarkFraction = quality.clippedDarkFraction,
                acceptable = quality.acceptable
            )
            if (!quality.acceptable) {
                if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
                showQualityGuidance(quality)
                return
            }
            if (!exposureReady) {
                if (mode == MODE_VERIFY) resetVerificationEvidence(clearTracking = false)
                updateUi(
                    title = "Yüzünüz aydınlatılıyor",
                    message = "Kamera ışığa uyum sağlıyor…",
                    progress = currentProgress(),
                    error = false,
                    stage = FaceGuardStage.LIGHTING,
                    quality = quality.score
                )
                return
            }
            when (mode) {
                MODE_ENROLL -> processEnrollment(face, face0299, quality)
                MODE_VERIFY -> processVerification(face, face0299, quality)
            }
        } finally {
            face0299.fill(0f)
        }
    }

    /**
     * Shares lastQualityUiAt with the very-dark message in analyze, so the two kinds of lighting
     * and quality text together change at most every 420 ms.
     */
    private fun showQualityGuidance(quality: FaceGuardQualityAnalyzer.FaceQuality) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastQualityUiAt < QUALITY_UI_INTERVAL_MS) return
        lastQualityUiAt = now
        val message = when (quality.reason) {
            FaceGuardQualityAnalyzer.Reason.TOO_DARK -> illuminationMessage()
            FaceGuardQualityAnalyzer.Reason.TOO_BRIGHT -> "Yüzünüze doğrudan gelen güçlü ışığı biraz azaltın."
            FaceGuardQualityAnalyzer.Reason.LOW_CONTRAST -> "Yüzünüzü daha eşit aydınlatılmış bir konumda tutun."
            FaceGuardQualityAnalyzer.Reason.BLURRY -> "Telefonu kısa süre sabit tutun; net kare bekleniyor."
            FaceGuardQualityAnalyzer.Reason.OK -> "Yüz görüntüsü hazırlanıyor…"
        }
        val title = when (quality.reason) {
            FaceGuardQualityAnalyzer.Reason.TOO_DARK -> "Yüzünüz aydınlatılıyor"
            FaceGuardQualityAnalyzer.Reason.TOO_BRIGHT -> "Işık çok güçlü"
            FaceGuardQualityAnalyzer.Reason.LOW_CONTRAST -> "Işığı iyileştirin"
            FaceGuardQualityAnalyzer.Reason.BLURRY -> "Görüntü netleştiriliyor"
            FaceGuardQualityAnalyzer.Reason.OK -> "Yüz hazırlanıyor"
        }
        updateUi(title, message, currentProgress(), error = false, stage = FaceGuardStage.QUALITY)
    }

    /**
     * Each sample must be at least 180 ms after the last and fall in a yaw bucket the session
     * still needs. Once the session is complete, a threshold is calibrated from all descriptors
     * and the template is saved through the commit.
     */
    private fun processEnrollment(
        face: Face,
        face0299: FloatArray,
        quality: FaceGuardQualityAnalyzer.FaceQuality
    ) {
        val now = SystemClock.elapsedRealtime()
        // Example: with a last sample at 1000 ms, a frame at 1150 ms is skipped and one at 1180 ms
        // may sample.
        if (now - lastEnrollmentSampleAt < ENROLLMENT_SAMPLE_INTERVAL_MS) return

        val yaw = face.headEulerAngleY
        // A null bucket means this yaw fits no enrollment pose, and the frame is ignored silently.
        val bucket = FaceGuardCapturePolicy.bucket(yaw) ?: return
        // When the bucket already has enough samples, only the instruction for the next pose is
        // shown.
        if (!enrollmentSession.needs(bucket)) {
            updateUi(
                "Bir açı daha",
                enrollmentInstruction(),
                enrollmentProgress(),
                false,
                stage = FaceGuardStage.ENROLLING,
                quality = quality.score
            )
            return
        }

        // The time is recorded before embedding, so a failed embedding still waits the full
        // interval before the next try.
        lastEnrollmentSampleAt = now
        val embedding = runCatching {
            embeddingEngine?.embedGray(face0299)
        }.getOrNull() ?: return

        try {
            val result = enrollmentSession.add(
                pose = bucket,
                descriptor = embedding,
                yaw = yaw,
                pitch = face.headEulerAngleX,
                quality = quality.score,
                at = now
            )
            if (result == FaceGuardEnrollmentSession.Result.ACCEPTED ||
                result == FaceGuardEnrollmentSession.Result.COMPLETE
            ) lastEnrollmentSampleAt = now

            updateUi(
                "Yüzünüz kaydediliyor",
                enrollmentInstruction(),
                enrollmentProgress(),
                false,
                stage = FaceGuardStage.ENROLLING,
                quality = quality.score
            )

            if (!enrollmentSession.complete()) {
                return
            }

            // Any exception from calibration, such as samples the engine finds inconsistent, fails
            // enrollment; that path claims the terminal flag and keeps the previous template.
            val threshold = runCatching {
                FaceGuardIdentityEngine.calibratedThreshold(enrollmentSamples)
            }.getOrNull()
            if (threshold == null) {
                failEnrollment("Yüz kaydı tutarlı değil. Mevcut kaydınız korunuyor.")
                return
            }

            // The same sample list supplies the descriptors, yaws and pitches, so all three saved
            // lists keep one order.
            val samples = enrollmentSession.samples
            val saved = runCatching {
                // saveIfOpen returns whether the save ran; a thrown exception is kept in the
                // Result and checked next.
                enrollmentCommit.saveIfOpen {
                    store.saveTemplate(
                    embeddings = samples.map { it.descriptor },
                    threshold = threshold,
                    poseYaws = samples.map { it.yaw },
                    posePitches = samples.map { it.pitch }
                    )
                }
            }
            if (saved.isFailure) {
                failEnrollment("Yüz kaydı saklanamadı. Mevcut kaydınız korunuyor.")
                return
            }
            // A false result shows nothing and simply ends the method.
            if (saved.getOrThrow()) {
                illuminationController.release()
                // The success screen is set directly on the main thread, and the activity finishes
                // with RESULT_OK 520 ms later.
                runOnUiThread {
                    uiState = FaceGuardUiState(
                        title = "Yüzünüz kaydedildi",
                        message = "Artık farklı duruşlarda doğrulayabilirsiniz.",
                        progress = 1f,
                        success = true,
                        stage = FaceGuardStage.SUCCESS
                    )
                    window.decorView.postDelayed({
                        setResult(Activity.RESULT_OK)
                        finish()
                    }, ENROLLMENT_SUCCESS_DELAY_MS)
                }
            }
        } finally {
            embedding.fill(0f)
        }
    }

    /**
     * Each call embeds the crop, scores it against the template, adds one vote to the decision
     * engine, and then either fails for a stranger, advances the liveness challenge, or shows
     * identity progress.
     */
    private fun processVerification(
        face: Face,
        face0299: FloatArray,
        quality: FaceGuardQualityAnalyzer.FaceQuality
    ) {
        val engine = identityEngine ?: return
        val decision = decisionEngine ?: return
        val identityGuard = livenessIdentityGuard ?: return
        val embedding = runCatching {
            embeddingEngine?.embedGray(face0299, engine.descriptorVersion)
        }.getOrNull() ?: return

        // The embedding is zeroed right after the comparison, whether or not compare throws.
        val similarity = try {
            engine.compare(embedding)
        } finally {
            embedding.fill(0f)
        }
        val now = SystemClock.elapsedRealtime()
        if (verifyStartedAt == 0L) verifyStartedAt = now
        // A vote counts as usable for the stranger decision only with quality of at least 0.62,
        // brightness of at least 50 and a head pose the enrolled template covers. Example: quality
        // 0.7 with brightness 45 is not usable.
        val usable = quality.score >= 0.62f &&
            quality.brightness >= 50f &&
            engine.strangerPoseCovered(face.headEulerAngleY, face.headEulerAngleX)
        val snapshot = decision.add(similarity, usable)
        // Example: with evidence starting at 5000 ms, a stranger decision at 5800 ms is ignored
        // and one at 6100 ms ends the session as suspicious.
        if (
            snapshot.decision == FaceGuardDecisionEngine.Decision.STRANGER &&
            now - verifyStartedAt >= MIN_STRANGER_DECISION_MS
        ) {
            failVerification("Kayıtlı yüzle eşleşmeyen bir yüz algılandı.", suspicious = true)
            return
        }
        // A challenge older than 8 s is dropped here; if this frame still matches, the branch
        // below starts a new one.
        if (identityMatched && now - livenessStartedAt > MAX_LIVENESS_MS) {
            livenessEngine.reset()
            identityGuard.reset()
            identityMatched = false
        }

        // Matching needs this frame to reach the accept threshold, at least two strong votes and
        // no low votes in the snapshot.
        if (similarity >= engine.acceptThreshold && snapshot.strongVotes >= 2 && snapshot.lowVotes == 0) {
            // The first matching frame starts the challenge with the current face and restarts the
            // liveness timer.
            if (!identityMatched) {
                identityMatched = true
                livenessStartedAt = now
                identityGuard.reset()
                livenessEngine.reset()
                livenessEngine.startChallenge(face)
            }
            identityGuard.observe(similarity)
            val liveness = livenessEngine.status(face)
            // Success needs both the owner-candidate decision and the identity guard's approval
            // given the liveness result.
            if (
                snapshot.decision == FaceGuardDecisionEngine.Decision.OWNER_CANDIDATE &&
                identityGuard.canComplete(liveness.passed)
            ) {
                succeedVerification()
                return
            }

            // Liveness progress fills the bar from 0.55 to 0.95; a liveness progress of 0.5 shows
            // 0.75.
            updateUi(
                title = "Yüzünüz doğrulanıyor",
                message = liveness.instruction,
                progress = 0.55f + liveness.progress * 0.40f,
                error = false,
                stage = FaceGuardStage.LIVENESS,
                quality = quality.score
            )
            return
        }

        // A frame that does not match ends any running challenge, so liveness must start again
        // from the next match.
        if (identityMatched) {
            identityGuard.reset()
            livenessEngine.reset()
            identityMatched = false
        }
        // Example: 3 strong votes give 0.25 + 3 / 7 × 0.30, about 0.38. After 4.5 s without a
        // match the message asks the user to keep looking.
        if (now - lastGuidanceAt >= IDENTITY_UI_INTERVAL_MS) {
            lastGuidanceAt = now
            updateUi(
                title = "Yüzünüz doğrulanıyor",
                message = if (now - verifyStartedAt > 4_500L) {
                    "Henüz net eşleşme yok. Biraz daha kameraya bakın."
                } else {
                    "Kameraya bakın."
                },
                progress = 0.25f + (snapshot.strongVotes / 7f).coerceIn(0f, 1f) * 0.30f,
                error = false,
                stage = FaceGuardStage.IDENTITY,
                quality = quality.score
            )
        }
    }

    /**
     * Clears votes, liveness, the identity guard and the timers. The tracking id survives unless
     * clearTracking is set, which happens when the face is lost, on return from recovery and in
     * the non-suspicious failure path.
     */
    private fun resetVerificationEvidence(clearTracking: Boolean) {
        verifyStartedAt = 0L
        lastDescriptorAt = 0L
        decisionEngine?.reset()
        livenessEngine.reset()
        identityMatched = false
        livenessIdentityGuard?.reset()
        livenessStartedAt = 0L
        if (clearTracking) lastVerificationTrackingId = null
    }

    /**
     * Drops every enrollment sample and the last tracking id; used when more than one face
     * appears.
     */
    private fun resetEnrollmentEvidence() {
        enrollmentSession.reset()
        enrollmentRetryUntil = 0L
        lastEnrollmentSampleAt = 0L
        lastEnrollmentTrackingId = null
    }

    /**
     * A null next pose means every bucket is filled.
     */
    private fun enrollmentInstruction(): String = when (enrollmentSession.nextPose()) {
        FaceGuardEnrollmentSession.Pose.CENTER -> "Önce kameraya bakın."
        FaceGuardEnrollmentSession.Pose.NEGATIVE_SIDE -> "Başınızı yavaşça bir yana çevirin. İlerlemiyorsa diğer yana dönün."
        FaceGuardEnrollmentSession.Pose.POSITIVE_SIDE -> "Şimdi diğer yana yavaşça çevirin."
        null -> "Kaydınız tamamlanıyor…"
    }

    /**
     * Example: 4 samples give 4 / 9, about 0.44; counts above 9 are clamped to 1.
     */
    private fun enrollmentProgress(): Float =
        (enrollmentSamples.size / ENROLLMENT_SAMPLE_COUNT.toFloat()).coerceIn(0f, 1f)

    /**
     * Verification shows only two fixed levels here: 0.86 during a liveness challenge and 0.22
     * otherwise.
     */
    private fun currentProgress(): Float = if (mode == MODE_ENROLL) {
        enrollmentProgress()
    } else {
        when {
            identityMatched -> 0.86f
            else -> 0.22f
        }
    }

    private fun illuminationMessage(): String = when (illuminationMode) {
        FaceGuardIlluminationController.Mode.FRONT_TORCH ->
            "Ön kamera ışığı etkinleştirildi. Yüzünüz netleşiyor."
        FaceGuardIlluminationController.Mode.SCREEN_FILL ->
            "Ekran yüzünüzü aydınlatıyor. Telefonun ışığı yüzünüze ulaşsın."
        FaceGuardIlluminationController.Mode.LOW_LIGHT_BOOST ->
            "Kamera düşük ışık güçlendirmesi devrede. Yüzünüzü sabit tutun."
        FaceGuardIlluminationController.Mode.NORMAL ->
            "Ortam karanlık. Antivix uygun aydınlatmayı otomatik hazırlıyor."
    }

    /**
     * Only the first terminal path gets past the compareAndSet. The success update still passes
     * the resolved check in updateUi because success is set.
     */
    private fun succeedVerification() {
        if (!terminalState.compareAndSet(false, true)) return
        illuminationController.release()
        updateUi(
            title = "Cihaz sahibi doğrulandı",
            message = "Kimlik ve canlılık kontrolleri başarıyla tamamlandı.",
            progress = 1f,
            error = false,
            success = true,
            stage = FaceGuardStage.SUCCESS,
            quality = 1f
        )

        // Owner checks return RESULT_OK to the caller; lock verification reports success to the
        // overlay service instead. Only lock verification removes the task when it finishes.
        if (returnResultOnly) {
            setResult(Activity.RESULT_OK)
        } else {
            TheftGuardOverlayService.sendFaceGuardResult(this, true, null)
        }
        runOnUiThread {
            window.decorView.postDelayed({
                if (returnResultOnly) {
                    finish()
                } else {
                    finishAndRemoveTask()
                }
            }, VERIFY_SUCCESS_DELAY_MS)
        }
    }

    /**
     * Allowed only in lock verification, before any outcome and when no handoff is already
     * running. The flag is set before launching, so onPause and onStop treat the recovery screen
     * as a handoff rather than leaving.
     */
    private fun openExistingRecovery(voice: Boolean) {
        if (mode != MODE_VERIFY || returnResultOnly || resolved || recoveryHandoff) return
        FaceGuardRecoverySession.refresh(recoverySessionToken)
        recoveryHandoff = true
        resetVerificationEvidence(clearTracking = true)
        illuminationController.release()
        // When the recovery activity cannot be launched, the handoff is undone: illumination is
        // rebound, metering state is cleared and the camera check resumes.
        if (!TheftGuardRecoveryActivity.launch(this, voice)) {
            recoveryHandoff = false
            boundCamera?.let { camera ->
                illuminationController.bind(camera)
                lastFaceMeterX = Float.NaN
                lastFaceMeterAt = 0L
            }
            updateUi(
                title = "Yüzünüz doğrulanıyor",
                message = "Şifre seçeneği başlatılamadı. Kameraya bakın.",
                progress = 0f,
                error = false
            )
        }
    }

    /**
     * Claims the terminal flag and sets RESULT_CANCELED but does not finish. The error screen
     * stays until the cancel action, which uiState.error lets through.
     */
    private fun failEnrollment(reason: String) {
        if (!terminalState.compareAndSet(false, true)) return
        illuminationController.release()
        setResult(Activity.RESULT_CANCELED)
        updateUi(
            title = "Face Guard kurulamadı",
            message = reason,
            progress = 1f,
            error = true,
            stage = FaceGuardStage.ERROR
        )
    }

    /**
     * Without suspicious, this only resets the evidence and shows the reason in the searching
     * stage, and the session continues. With suspicious, it ends the session, reports the failure
     * and finishes after 360 ms.
     */
    private fun failVerification(reason: String, suspicious: Boolean = false) {
        if (!suspicious) {
            resetVerificationEvidence(clearTracking = true)
            updateUi(
                title = "Yüz doğrulanamadı",
                message = reason,
                progress = 0f,
                error = false,
                stage = FaceGuardStage.SEARCHING
            )
            return
        }
        if (!terminalState.compareAndSet(false, true)) return
        illuminationController.release()
        // Owner checks return RESULT_CANCELED; lock verification sends the failure and its reason
        // to the overlay service.
        if (returnResultOnly) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            TheftGuardOverlayService.sendFaceGuardResult(this, false, reason)
        }
        runOnUiThread {
            // State is set directly instead of through updateUi, and illumination is forced to
            // NORMAL so the screen leaves the white fill for the error screen.
            uiState = FaceGuardUiState(
                title = "Yüz doğrulanamadı",
                message = reason,
                progress = 1f,
                error = true,
                stage = FaceGuardStage.ERROR,
                illuminationMode = FaceGuardIlluminationController.Mode.NORMAL
            )
            window.decorView.postDelayed({
                if (returnResultOnly) {
                    finish()
                } else {
                    finishAndRemoveTask()
                }
            }, VERIFY_FAILURE_DELAY_MS)
        }
    }

    private fun uprightWidth(frame: ImageProxy): Int {
        val rotation = frame.imageInfo.rotationDegrees
        return if (rotation == 90 || rotation == 270) frame.height else frame.width
    }

    /**
     * Default stage and quality are read from the current state when the call is made. On the main
     * thread, once resolved only success or error states get through, so late guidance from frames
     * still in flight cannot replace the final screen.
     */
    private fun updateUi(
        title: String,
        message: String,
        progress: Float,
        error: Boolean,
        success: Boolean = false,
        stage: FaceGuardStage = uiState.stage,
        quality: Float? = uiState.quality
    ) {
        runOnUiThread {
            if (resolved && !success && !error) return@runOnUiThread
            uiState = FaceGuardUiState(
                title = title,
                message = message,
                progress = progress.coerceIn(0f, 1f),
                error = error,
                success = success,
                stage = stage,
                illuminationMode = illuminationMode,
                quality = quality
            )
        }
    }

    /**
     * FLAG_SECURE keeps the camera screen out of screenshots and recordings on non-secure
     * displays, and the screen stays on. From API 27 the show-when-locked and turn-on behaviors
     * use activity methods, and older versions use the window flags.
     */
    private fun configureSecureFullscreen() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // With decor fitting off, content draws behind the system bars, edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        configureImmersiveMode()
    }

    /**
     * System bars are hidden, and a swipe shows them only briefly. This runs again on every resume
     * because the bars can come back while the activity is away.
     */
    private fun configureImmersiveMode() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
}

/*
 * Draws the full-screen face check: a camera preview fills the back, and the overlays, animated
 * reticle, status card and footer are stacked over it in Box order. Everything shown comes from
 * FaceGuardUiState. An accent color picked from illumination mode, success, error and stage is
 * passed to the reticle, stage label, progress bar and chips. mode switches between the enrollment
 * and verification wording. The private helpers at the end turn the illumination mode and the
 * quality score into chip labels.
 */
/**
 * The caller owns the camera: it gets the PreviewView through onPreviewCreated and binds it. This
 * screen only renders state and forwards the manual, voice and cancel actions.
 */
@Composable
fun FaceGuardProfessionalScreen(
    state: FaceGuardUiState,
    mode: Int,
    canCancel: Boolean,
    manualAvailable: Boolean,
    voiceAvailable: Boolean,
    onManual: () -> Unit,
    onVoice: () -> Unit,
    onPreviewCreated: (PreviewView) -> Unit,
    onCancelEnrollment: () -> Unit,
) {
    // Back is always intercepted; it only cancels when cancelling is allowed.
    BackHandler(enabled = true) { if (canCancel) onCancelEnrollment() }

    // When the screen itself is used as a light source, the background turns near-white. Every
    // text, surface and track color below checks this flag so it can switch to dark-on-light.
    val screenFill = state.illuminationMode == FaceGuardIlluminationController.Mode.SCREEN_FILL
    // The order of these branches matters. Screen fill wins over everything, so a success or error
    // during SCREEN_FILL still shows the dark blue accent. Error is only checked when success is
    // false, and the stage colors apply only when neither is set.
    val accent =
        when {
            screenFill -> Color(0xFF214D91)
            state.success -> Color(0xFF49E2A8)
            state.error -> Color(0xFFFF526B)
            state.stage == FaceGuardStage.LIGHTING -> Color(0xFFFFD166)
            state.stage == FaceGuardStage.LIVENESS -> Color(0xFF7BE0FF)
            else -> Color(0xFF6596FF)
        }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF02060C)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs only when the view is first created, so onPreviewCreated fires once
        // while this stays in composition, not on every recomposition. FILL_CENTER crops the
        // camera frame to cover the screen, and PERFORMANCE lets CameraX prefer a SurfaceView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.PERFORMANCE
                    onPreviewCreated(this)
                }
            },
        )

        // This is drawn after the preview, so it hides the camera image behind 97% white. That
        // lights the face from the display. It uses the same test as screenFill.
        if (state.illuminationMode == FaceGuardIlluminationController.Mode.SCREEN_FILL) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = .97f)),
            )
        }

        // The gradient is dark at the top and bottom and clear in the middle. This keeps the
        // header and card readable over the camera feed while leaving the face area visible. It is
        // skipped under screen fill, where the background is already light.
        if (!screenFill) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xC902060C),
                                Color.Transparent,
                                Color.Transparent,
                                Color(0xE802060C),
                            ),
                        ),
                    ),
            )
        }

        // active turns off once the result is success or error, which stops the scan line from
        // being drawn; the frame brackets stay.
        FaceGuardReticle(
            accent = accent,
            active = !state.success && !state.error,
            modifier = Modifier
                .align(Alignment.Center)
                .size(300.dp),
        )

        // The 1dp Spacer counts as a child, so SpaceBetween splits the free space into three equal
        // gaps. That puts the card below the vertical middle instead of centered between the
        // header and footer.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header shows the brand text and a dot plus mode label, both tinted with the
            // accent.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "ANTIVIX",
                    color = if (screenFill) Color(0xFF152C48) else Color(0xFFF1F6FC),
                    fontSize = 29.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .background(accent, CircleShape),
                    )
                    Text(
                        // mode 1 is enrollment
                        text = if (mode == 1) "YÜZ KAYDI" else "YÜZ DOĞRULAMA",
                        color = accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.25.sp,
                    )
                }
            }

            Spacer(Modifier.height(1.dp))

            // In screen-fill mode the card is almost opaque white so dark text reads on it.
            // Otherwise it is a translucent dark panel. The border always takes the accent at 32%
            // alpha.
            MaterialSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = if (screenFill) Color(0xF7FFFFFF) else Color(0xE50A1420),
                border = BorderStroke(1.dp, accent.copy(alpha = .32f)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The stage pill is tinted with the same accent as the reticle and progress
                    // bar.
                    FaceGuardStageLabel(stage = state.stage, accent = accent)
                    Spacer(Modifier.height(8.dp))
                    // Screen fill takes priority over the error red, so the title stays dark under
                    // the white fill.
                    Text(
                        text = state.title,
                        color = if (screenFill) Color(0xFF18334F) else if (state.error) Color(0xFFFF6D7C) else Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = state.message,
                        color = if (screenFill) Color(0xFF405775) else Color(0xFFD0D9E3),
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                    )

                    // The row is only composed when at least one fallback exists, so no empty row
                    // adds height to the card.
                    if (manualAvailable || voiceAvailable) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (manualAvailable) {
                                // These buttons call back into the activity, which starts the
                                // recovery handoff.
                                TextButton(onClick = onManual) { Text("Şifreyle aç", color = accent) }
                            }
                            if (voiceAvailable) {
                                TextButton(onClick = onVoice) { Text("Sesle aç", color = accent) }
                            }
                        }
                    }

                    Spacer(Modifier.height(13.dp))
                    // Uses the float progress overload, so state.progress is read as a fraction
                    // where 0 is empty and 1 is full.
                    LinearProgressIndicator(
                        progress = state.progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp),
                        color = accent,
                        trackColor = if (screenFill) Color(0xFFE3E9F1) else Color(0xFF17283A),
                    )

                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Any mode other than NORMAL counts as active and is tinted yellow. NORMAL
                        // shows a muted grey chip.
                        SmallStatusChip(
                            text = illuminationLabel(state.illuminationMode),
                            active = state.illuminationMode != FaceGuardIlluminationController.Mode.NORMAL,
                            accent = if (state.illuminationMode == FaceGuardIlluminationController.Mode.NORMAL) Color(0xFF7E94AA) else Color(0xFFFFD166),
                        )
                        // The 0.47 threshold matches the lowest passing band in qualityLabel. A
                        // null quality is treated as 0, so it shows grey. For example, 0.5 gives a
                        // green active chip, while 0.3 or null gives a grey one.
                        SmallStatusChip(
                            text = qualityLabel(state.quality),
                            active = (state.quality ?: 0f) >= .47f,
                            accent = if ((state.quality ?: 0f) >= .47f) Color(0xFF49E2A8) else Color(0xFF7E94AA),
                        )
                    }
                }
            }

            // The footer wording depends only on mode, again comparing with 1 for enrollment.
            Text(
                text = if (mode == 1)
                    "YÜZ FOTOĞRAFI SAKLANMAZ • ŞABLON CİHAZDA ŞİFRELİ TUTULUR"
                else
                    "KİMLİK + CANLILIK • TAMAMEN CİHAZ ÜZERİNDE",
                color = if (screenFill) Color(0xFF52657D) else Color(0xFF7F96AC),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * An infinite transition moves scan from 0.16 to 0.84 and back, taking 1350 ms each way. Because
 * the Canvas reads scan, it redraws on every animation frame. The frame geometry comes only from
 * the canvas size.
 */
@Composable
private fun FaceGuardReticle(
    accent: Color,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // The transition is remembered across recompositions, so the scan animation keeps running
    // instead of restarting.
    val transition = rememberInfiniteTransition(label = "face-guard-reticle")
    // scan is a fraction of the oval's height, so the scan line stays between 16% and 84% of it
    // and never reaches the top or bottom brackets.
    val scan by transition.animateFloat(
        initialValue = .16f,
        targetValue = .84f,
        animationSpec = infiniteRepeatable(
            animation = tween(1350, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "face-guard-scan",
    )

    // The density is read outside the Canvas so dp values can be turned into pixels inside the
    // draw lambda.
    val density = LocalDensity.current
    Canvas(modifier = modifier) {
        val stroke = with(density) { 2.dp.toPx() }
        val thin = with(density) { 1.dp.toPx() }
        // Worked example with a 300 by 300 px canvas: pad is 36, the oval is 228 wide and 255 tall
        // (300 - 45), top is 19.8 and bottom is 274.8.
        val pad = size.minDimension * 0.12f
        val oval = size.width - pad * 2f
        // Only 1.25 pads are taken from the height, not 2. The oval starts 0.55 pad from the top,
        // which leaves a 0.7 pad margin at the bottom.
        val height = size.height - pad * 1.25f

        drawOval(
            color = accent.copy(alpha = .22f),
            topLeft = Offset(pad, pad * .55f),
            size = GeometrySize(oval, height),
            style = Stroke(width = thin),
        )

        // Each bracket arm is 12% of the smaller side, which is 36 px for a 300 px canvas. The
        // brackets sit on the oval's bounding box, not on the oval itself.
        val corner = size.minDimension * .12f
        val left = pad
        val right = size.width - pad
        val top = pad * .55f
        val bottom = top + height

        // A local helper so every bracket segment gets the same accent, 2dp width and round cap.
        fun line(a: Offset, b: Offset) {
            drawLine(accent, a, b, strokeWidth = stroke, cap = StrokeCap.Round)
        }

        // The eight segments form four L-shaped brackets. In each pair, one segment runs along an
        // edge and the other meets it at the corner point.
        line(Offset(left, top + corner), Offset(left, top))
        line(Offset(left, top), Offset(left + corner, top))
        line(Offset(right - corner, top), Offset(right, top))
        line(Offset(right, top), Offset(right, top + corner))
        line(Offset(left, bottom - corner), Offset(left, bottom))
        line(Offset(left, bottom), Offset(left + corner, bottom))
        line(Offset(right - corner, bottom), Offset(right, bottom))
        line(Offset(right, bottom - corner), Offset(right, bottom))

        if (active) {
            // With the 300 px example and scan at 0.5, y is 19.8 + 127.5 = 147.3. The line is
            // inset by 0.55 of a bracket arm on each side, so it stays inside the brackets.
            val y = top + height * scan
            drawLine(
                color = accent.copy(alpha = .78f),
                start = Offset(left + corner * .55f, y),
                end = Offset(right - corner * .55f, y),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * The when has no else branch, so it must cover every FaceGuardStage. Adding a stage will not
 * compile until a label is added here.
 */
@Composable
private fun FaceGuardStageLabel(
    stage: FaceGuardStage,
    accent: Color,
) {
    // A pill with 10% accent fill and a 24% accent border; a 50 dp corner radius rounds the ends
    // fully for this height.
    MaterialSurface(
        shape = RoundedCornerShape(50.dp),
        color = accent.copy(alpha = .10f),
        border = BorderStroke(1.dp, accent.copy(alpha = .24f)),
    ) {
        Text(
            text =
                when (stage) {
                    FaceGuardStage.SEARCHING -> "YÜZ ALGILAMA"
                    FaceGuardStage.LIGHTING -> "AKILLI AYDINLATMA"
                    FaceGuardStage.POSITIONING -> "YÜZ HİZALAMA"
                    FaceGuardStage.QUALITY -> "KALİTE KONTROLÜ"
                    FaceGuardStage.ENROLLING -> "SAHİP ŞABLONU"
                    FaceGuardStage.IDENTITY -> "KİMLİK DOĞRULAMA"
                    FaceGuardStage.LIVENESS -> "CANLILIK KONTROLÜ"
                    FaceGuardStage.SUCCESS -> "DOĞRULANDI"
                    FaceGuardStage.ERROR -> "ERİŞİM REDDEDİLDİ"
                },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * active only changes the fill and border: a tinted accent when active, fixed dim colors when not.
 * The dot and text always use the given accent.
 */
@Composable
private fun SmallStatusChip(
    text: String,
    active: Boolean,
    accent: Color,
) {
    // The 50 dp corners make a pill shape; the border and fill share that shape so they line up.
    Row(
        modifier = Modifier
            .background(
                if (active) accent.copy(alpha = .10f) else Color(0x55101B27),
                RoundedCornerShape(50.dp),
            )
            .border(
                1.dp,
                if (active) accent.copy(alpha = .22f) else Color(0x332E465F),
                RoundedCornerShape(50.dp),
            )
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(5.dp).background(accent, CircleShape))
        Text(
            text = text,
            color = accent,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The when covers every illumination mode with no fallback, so any new mode must get a label here.
 */
private fun illuminationLabel(mode: FaceGuardIlluminationController.Mode): String =
    when (mode) {
        // Each label is shown in the illumination chip on the status card.
        FaceGuardIlluminationController.Mode.NORMAL -> "IŞIK: NORMAL"
        FaceGuardIlluminationController.Mode.LOW_LIGHT_BOOST -> "IŞIK: BOOST"
        FaceGuardIlluminationController.Mode.FRONT_TORCH -> "IŞIK: ÖN FLASH"
        FaceGuardIlluminationController.Mode.SCREEN_FILL -> "IŞIK: EKRAN"
    }

/**
 * The checks run top-down and the bounds are inclusive. For example, 0.72 gives high, 0.6 gives
 * the middle band, 0.47 still passes, and 0.46 falls to the last label.
 */
private fun qualityLabel(quality: Float?): String =
    when {
        // A null score comes before any face quality has been measured.
        quality == null -> "KALİTE: BEKLENİYOR"
        quality >= .72f -> "KALİTE: YÜKSEK"
        quality >= .47f -> "KALİTE: UYGUN"
        else -> "KALİTE: İYİLEŞİYOR"
    }
