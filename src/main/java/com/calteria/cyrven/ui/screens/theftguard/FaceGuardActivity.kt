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
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

class FaceGuardActivity : ComponentActivity() {
    companion object {
        const val MODE_ENROLL = 1
        const val MODE_VERIFY = 2

        private const val EXTRA_MODE = "face_guard_mode"
        private const val EXTRA_RECOVERY_MODE = "face_guard_recovery_mode"
        private const val EXTRA_RETURN_RESULT_ONLY = "face_guard_return_result_only"
        /**
         * Throttles in milliseconds. 45 ms allows at most about 22 analysed frames per second.
         * Descriptors are limited to one per 70 ms in verification. Enrollment samples are limited
         * to one per 180 ms.
         */
        private const val ANALYSIS_INTERVAL_MS = 45L
        private const val DESCRIPTOR_INTERVAL_MS = 70L
        private const val IDENTITY_UI_INTERVAL_MS = 320L
        private const val QUALITY_UI_INTERVAL_MS = 420L
        private const val ENROLLMENT_SAMPLE_INTERVAL_MS = 180L
        private const val ENROLLMENT_SAMPLE_COUNT = 9

        private const val ENROLL_CENTER_TARGET = 3

        private const val ENROLL_SIDE_TARGET = 3

        /**
         * Measured against the shorter side of the frame. It matches the detector's
         * setMinFaceSize(0.20f).
         */
        private const val MIN_FACE_FRACTION = 0.20f

        private const val MAX_FACE_FRACTION = 0.90f
        private const val MAX_LIVENESS_MS = 8_000L
        private const val MAX_EVIDENCE_GAP_MS = 900L
        private const val MIN_STRANGER_DECISION_MS = 1_100L
        private const val VERIFY_SUCCESS_DELAY_MS = 170L
        private const val VERIFY_FAILURE_DELAY_MS = 360L
        private const val ENROLLMENT_SUCCESS_DELAY_MS = 520L

        fun enrollmentIntent(context: Context): Intent = Intent(context, FaceGuardActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_ENROLL)

        fun verificationIntent(context: Context, recoveryMode: Boolean): Intent =
            Intent(context, FaceGuardActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_VERIFY)
                .putExtra(EXTRA_RECOVERY_MODE, recoveryMode)

        fun ownerCheckIntent(context: Context): Intent = Intent(context, FaceGuardActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_VERIFY)
            .putExtra(EXTRA_RETURN_RESULT_ONLY, true)
    }

    /**
     * Single terminal flag for the whole screen. Success, suspicious failure, enrollment failure
     * and recovery completion each claim it with compareAndSet, so only the first of them reports
     * a result and finishes.
     */
    private val terminalState = AtomicBoolean(false)

    private val resolved: Boolean
        get() = terminalState.get()
    /**
     * Given the same flag as the activity, so a committed save and a close or destroy share one
     * outcome.
     */
    private val enrollmentCommit = FaceGuardEnrollmentCommit(terminalState)
    /**
     * Only one frame may be inside the face detector at a time. It is cleared in the detector's
     * success and failure listeners, not in analyze().
     */
    private val processingFrame = AtomicBoolean(false)

    private var mode = MODE_VERIFY
    private var recoveryMode = false
    private var returnResultOnly = false
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var detector: FaceDetector
    /**
     * Recovery can complete from another screen. The claim happens on the UI thread, so it cannot
     * finish the activity after a face outcome has already been reported.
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

    private var recoverySessionToken = 0L
    /**
     * Written on the main thread and read by analyze() and handleFaces() on the camera executor.
     */
    @Volatile
    private var recoveryHandoff = false
    private var previewView: PreviewView? = null
    private var uiState by mutableStateOf(FaceGuardUiState())

    private lateinit var store: FaceGuardStore
    private var embeddingEngine: FaceGuardLocalDescriptorEngine? = null
    private var identityEngine: FaceGuardIdentityEngine? = null
    private var verificationTemplate: FaceGuardStore.FaceGuardTemplate? = null
    private var decisionEngine: FaceGuardDecisionEngine? = null
    private var livenessIdentityGuard: FaceGuardLivenessIdentityGuard? = null
    private var boundCamera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * Set on the main thread once the camera is bound. Frames that reach the analyzer before that
     * are dropped.
     */
    @Volatile
    private var cameraStarted = false
    private var lastAnalyzeRequestedAt = 0L
    private var lastQualityUiAt = 0L

    /**
     * Written by meterForFace() on the main thread and read on the camera executor to tell the
     * exposure gate that metering has just changed.
     */
    @Volatile
    private var lastFaceMeterAt = 0L
    private lateinit var illuminationController: FaceGuardIlluminationController
    private var illuminationMode = FaceGuardIlluminationController.Mode.NORMAL
    private val exposureGate = FaceGuardExposureGate()
    /**
     * Bumped whenever the illumination mode changes or a new metering action starts. The exposure
     * gate gets the current value, so it can tell that exposure conditions were reset.
     */
    private val exposureGeneration = AtomicInteger()

    /**
     * NaN means no metering has been applied yet. The next face always counts as moved.
     */
    private var lastFaceMeterX = Float.NaN
    private var lastFaceMeterY = Float.NaN
    /**
     * -1 never equals a real lighting generation, so the first metering pass always sees the light
     * as changed.
     */
    private var lastMeterLightGeneration = -1

    private val enrollmentSession = FaceGuardEnrollmentSession()
    private val rotationSearch = FaceGuardRotationSearch()
    private var lastDescriptorAt = 0L
    private var verifyStartedAt = 0L

    private val livenessEngine = FaceGuardLivenessEngine()

    private var identityMatched = false

    private var bestSimilarity = -1f
    private var lastGuidanceAt = 0L

    private var lastVerificationTrackingId: Int? = null
    private var livenessStartedAt = 0L

    private var lastEnrollmentSampleAt = 0L
    private var enrollmentMissingSince = 0L
    private var enrollmentRetryUntil = 0L
    private var lastEnrollmentTrackingId: Int? = null
    private val enrollmentSamples: List<FloatArray>
        get() = enrollmentSession.samples.map { it.descriptor }
    private val enrollCenterCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.CENTER)
    private val enrollSideNegativeCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.NEGATIVE_SIDE)
    private val enrollSidePositiveCount: Int
        get() = enrollmentSession.count(FaceGuardEnrollmentSession.Pose.POSITIVE_SIDE)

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
     * The busy flag stays raised through a pause only while control has been handed to recovery
     * and nothing is resolved yet. Any other pause clears it.
     */
    override fun onPause() {
        AntivixDeviceLockRuntime.setFaceBusy(recoveryHandoff && !resolved)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Raised before super.onCreate so the flag is already set while the rest of creation runs.
        AntivixDeviceLockRuntime.setFaceBusy(true)
        super.onCreate(savedInstanceState)
        // A missing or unknown mode falls back to verification.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_VERIFY)
        recoveryMode = intent.getBooleanExtra(EXTRA_RECOVERY_MODE, false)
        returnResultOnly = intent.getBooleanExtra(EXTRA_RETURN_RESULT_ONLY, false)

        store = FaceGuardStore(this)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // Tracking supplies the trackingId that handleFaces() uses to spot a different face.
        // Classification and landmarks are enabled for the liveness and crop steps that receive
        // the Face.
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
        // The callback bumps exposureGeneration first, so the gate sees the lighting change before
        // any later frame is judged.
        illuminationController = FaceGuardIlluminationController(this) { newMode ->
            exposureGeneration.incrementAndGet()
            illuminationMode = newMode
            uiState = uiState.copy(illuminationMode = newMode)
        }

        // A recovery session is opened only for lock-screen verification. A result-only owner
        // check never opens one. The token is ended in onDestroy.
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

        // A non-suspicious failVerification only shows a message and resets evidence. It does not
        // claim the terminal flag.
        embeddingEngine = runCatching { FaceGuardLocalDescriptorEngine(this) }.getOrNull()
        if (embeddingEngine == null) {
            if (mode == MODE_VERIFY) {
                failVerification("Face Guard yerel kimlik motoru başlatılamadı. Erişim reddedildi.")
            } else {
                failEnrollment("Face Guard yerel kimlik motoru başlatılamadı.")
            }
        }

        // The template is loaded only for verification. Enrollment builds its own threshold from
        // fresh samples.
        if (mode == MODE_VERIFY && !resolved) {
            verificationTemplate = store.loadTemplate()
            val template = verificationTemplate
            if (template == null) {
                failVerification("Kayıtlı yüz bulunamadı. Yüzünüzü ayarlardan kaydedin.")
            } else {
                identityEngine = runCatching { FaceGuardIdentityEngine(template) }.getOrNull()
                if (identityEngine == null) {
                    failVerification("Face Guard yüz kaydı geçersiz. Yüzünüzü yeniden kaydedin.")
                } else {
                    // The decision engine and the liveness guard both accept at the stored
                    // threshold. The reject bound is derived from that same threshold.
                    decisionEngine = FaceGuardDecisionEngine(template.threshold)
                    livenessIdentityGuard = FaceGuardLivenessIdentityGuard(
                        acceptThreshold = template.threshold,
                        rejectThreshold = FaceGuardIdentityEngine.rejectThreshold(template.threshold)
                    )
                }
            }
        }

        // Password and voice recovery are offered only on the lock-screen verification path, never
        // for enrollment or result-only checks.
        setContent {
            MaterialTheme {
                FaceGuardProfessionalScreen(
                    state = uiState,
                    mode = mode,
                    enrollmentComplete = mode == MODE_ENROLL || returnResultOnly,
                    existingRecoveryAvailable = mode == MODE_VERIFY &&
                        !returnResultOnly &&
                        TheftGuardRecoveryAuth(this).manualEnabled(),
                    voiceRecoveryAvailable = mode == MODE_VERIFY &&
                        !returnResultOnly &&
                        TheftGuardRecoveryAuth(this).voiceEnabled(),
                    onUseExistingPassword = { openExistingRecovery(voice = false) },
                    onUseExistingVoice = { openExistingRecovery(voice = true) },
                    onPreviewReady = { view ->
                        previewView = view
                        ensureCameraPermissionAndStart()
                    },
                    onClose = {
                        if (mode == MODE_ENROLL || returnResultOnly) {
                            // Closing is honoured only if the pending enrollment commit could
                            // still be cancelled, or if an error is already on screen. A save that
                            // has already happened keeps the success path.
                            if (enrollmentCommit.cancel() || uiState.error) {
                                setResult(Activity.RESULT_CANCELED)
                                finish()
                            }
                        }
                    }
                )
            }
        }

        // The overlay service is told only when a lock-screen verification actually starts and has
        // not already resolved.
        if (mode == MODE_VERIFY && !returnResultOnly && !resolved) {
            TheftGuardOverlayService.notifyFaceGuardStarted(this)
        }
    }

    override fun onResume() {
        AntivixDeviceLockRuntime.setFaceBusy(true)
        super.onResume()
        configureImmersiveMode()
        // Returning from an unfinished recovery screen. Evidence and tracking are cleared, and
        // lighting is bound again because it was released at handoff. Resetting the meter state
        // makes the next face re-meter at once.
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
     * Leaving an unresolved verification counts as suspicious and ends it, unless the exit is a
     * recovery handoff, a configuration change or a normal finish.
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

    override fun onDestroy() {
        // The busy flag is cleared and any open commit is cancelled before the camera and engines
        // are torn down.
        AntivixDeviceLockRuntime.setFaceBusy(false)
        enrollmentCommit.cancel()
        FaceGuardRecoverySession.end(recoverySessionToken)
        orientationListener?.disable()
        // The analyzer is cleared before the executor is shut down, so no new frame is queued on a
        // dead executor.
        imageAnalysis?.clearAnalyzer()
        illuminationController.release()
        runCatching { embeddingEngine?.close() }
        embeddingEngine = null
        runCatching { detector.close() }
        runCatching { cameraExecutor.shutdownNow() }
        super.onDestroy()
    }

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

    private fun startCameraIfPossible() {
        // onPreviewReady can fire more than once. This stops a second bind and a second set of
        // listeners.
        if (cameraStarted || resolved) return
        val view = previewView ?: return
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // The provider listener runs later on the main thread. The screen may have resolved or
            // be finishing by then.
            if (resolved || isFinishing) return@addListener
            val cameraProvider = runCatching { providerFuture.get() }.getOrNull()
            if (cameraProvider == null) {
                handleCameraStartFailure()
                return@addListener
            }

            val preview = androidx.camera.core.Preview.Builder().build().apply {
                setSurfaceProvider(view.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops stale frames while one is held, so analysis always sees the
            // newest image.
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
                // Clears any earlier use cases so that preview and analysis are the only ones
                // bound to this lifecycle.
                cameraProvider.unbindAll()
                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                val camera = cameraProvider.bindToLifecycle(this, selector, preview, analysis)
                imageAnalysis = analysis
                // Keeps the analysis rotation in step with how the device is held.
                orientationListener = object : OrientationEventListener(this) {
                    override fun onOrientationChanged(orientation: Int) {
                        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                        // Standard device-orientation-to-surface mapping. For example, a reading
                        // of 90° gives ROTATION_270. Readings from 315° through 44° give
                        // ROTATION_0.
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
                cameraStarted = true
                // The verification clock starts with the first descriptor, not when the camera
                // binds.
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
                handleCameraStartFailure()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Maps the face centre from upright analysis coordinates back to sensor coordinates. Both the
     * metering point and the movement check use sensor space.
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
        // Normalised to 0..1 so the 0.08 movement threshold is a fraction of the frame. Example: a
        // centre moving from x 0.50 to 0.55 changes by 0.05, so no refocus happens unless the
        // lighting generation changed.
        val targetX = (centerX.x / sensorWidth).coerceIn(0f, 1f)
        val targetY = (centerX.y / sensorHeight).coerceIn(0f, 1f)
        runOnUiThread {
            if (resolved || recoveryHandoff) return@runOnUiThread
            val camera = boundCamera ?: return@runOnUiThread
            val analysis = imageAnalysis ?: return@runOnUiThread
            val now = SystemClock.elapsedRealtime()
            // Metering is limited to once per 700 ms. The same 700 ms window marks the exposure
            // gate as booting in handleFaces().
            if (lastFaceMeterAt > 0L && now - lastFaceMeterAt < 700L) return@runOnUiThread
            val moved = !lastFaceMeterX.isFinite() ||
                abs(targetX - lastFaceMeterX) > 0.08f ||
                abs(targetY - lastFaceMeterY) > 0.08f
            val lightChanged = lastMeterLightGeneration != illuminationController.lightingGeneration
            if (!moved && !lightChanged) return@runOnUiThread
            runCatching {
                // Built from the sensor size and the analysis use case so that sensor-space points
                // map onto the camera's own metering region.
                val factory = SurfaceOrientedMeteringPointFactory(
                    sensorWidth.toFloat(),
                    sensorHeight.toFloat(),
                    analysis
                )
                // 0.24 is the metering area size as a fraction of the frame.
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
                // A new metering action changes exposure, so the gate has to wait for it to settle
                // again.
                exposureGeneration.incrementAndGet()
            }
        }
    }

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

    private fun analyze(frame: ImageProxy) {
        // Every ImageProxy has to be closed. An unclosed frame stalls the analyzer, so each early
        // return closes its frame.
        if (resolved || recoveryHandoff || !cameraStarted) {
            frame.close()
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastAnalyzeRequestedAt < ANALYSIS_INTERVAL_MS) {
            frame.close()
            return
        }
        lastAnalyzeRequestedAt = now

        // Light analysis runs on every throttled frame, even when the detector is busy, so
        // illumination keeps reacting while detection is pending.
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

        // The frame stays open until detection finishes, because cropping reads its pixels later.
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

        // The rotation comes from rotationSearch, which is told after each detection whether
        // exactly one face was found. The same rotation is passed on for cropping and metering so
        // that all coordinates agree.
        val analysisRotation = rotationSearch.rotation(frame.imageInfo.rotationDegrees)
        val input = InputImage.fromMediaImage(mediaImage, analysisRotation)
        // The listeners run on the camera executor, so handleFaces() shares a thread with
        // analyze() and the plain fields need no locking.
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

    private fun handleFaces(frame: ImageProxy, faces: List<Face>, rotationDegrees: Int) {
        if (resolved || recoveryHandoff) return
        // Zero faces or several faces. In enrollment, several faces wipe all samples. An absence
        // longer than 1.2 s starts a new track, which keeps the first moment of absence. In
        // verification all evidence and the tracked id are cleared.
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
        meterForFace(frame, face, rotationDegrees)
        // A single face ends any absence timer.
        enrollmentMissingSince = 0L
        if (mode == MODE_ENROLL) {
            val trackId = face.trackingId
            // A different tracking id means the face may belong to someone else, so a new track
            // starts. A null id keeps the last known one.
            if (trackId != null && lastEnrollmentTrackingId != null && trackId != lastEnrollmentTrackingId) {
                enrollmentSession.newTrack()
            }
            if (trackId != null) lastEnrollmentTrackingId = trackId
        }
        if (mode == MODE_VERIFY) {
            // Evidence older than 900 ms is dropped, so votes from separate moments are never
            // combined into one decision.
            if (lastDescriptorAt > 0L && SystemClock.elapsedRealtime() - lastDescriptorAt > MAX_EVIDENCE_GAP_MS) {
                exposureGate.resetStability()
                resetVerificationEvidence(clearTracking = false)
            }
            val trackId = face.trackingId
            // A change of tracking id resets evidence but keeps tracking, because the new id is
            // recorded just below.
            if (trackId != null && lastVerificationTrackingId != null && trackId != lastVerificationTrackingId) {
                exposureGate.resetStability()
                resetVerificationEvidence(clearTracking = false)
            }
            if (trackId != null) lastVerificationTrackingId = trackId
            // Liveness sees every single-face frame, including ones later rejected for size, pose
            // or quality.
            livenessEngine.observe(face)
        }

        // Shorter side of the face box over the shorter side of the frame. Example: with a 480 px
        // short side, a 120×140 box gives 120/480 = 0.25 and passes. Under 96 px is too far away,
        // and over 432 px is too close.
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
        // Enrollment uses the strict pose rule, so stored samples are held to a tighter standard
        // than live checks.
        if (!FaceGuardCapturePolicy.usablePose(face.headEulerAngleY, face.headEulerAngleX, face.headEulerAngleZ, strict = mode == MODE_ENROLL)) {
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
        // Only verification is throttled here. Enrollment has its own sample interval inside
        // processEnrollment().
        if (mode == MODE_VERIFY && now - lastDescriptorAt < DESCRIPTOR_INTERVAL_MS) return
        if (mode == MODE_VERIFY) lastDescriptorAt = now

        // Enrollment always crops at descriptor version 360. Verification uses the version
        // declared by the stored template's engine, so live and stored descriptors are cut the
        // same way.
        val version = if (mode == MODE_ENROLL) 360 else identityEngine?.descriptorVersion ?: return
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

        try {
            val quality = FaceGuardQualityAnalyzer.analyzeGray(face0299)
            illuminationController.updateFaceQuality(quality)
            val lightingMode = illuminationController.currentMode
            // The gate is fed before the acceptability checks, so it sees every cropped frame. It
            // reports booting while non-normal lighting is active or within 700 ms of the last
            // metering.
            val exposureReady = exposureGate.allow(
                now = SystemClock.elapsedRealtime(),
                generation = exposureGeneration.get(),
                booting = lightingMode != FaceGuardIlluminationController.Mode.NORMAL ||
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
            // Face pixels are zeroed after every path, including early returns and exceptions.
            face0299.fill(0f)
        }
    }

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

    private fun processEnrollment(
        face: Face,
        face0299: FloatArray,
        quality: FaceGuardQualityAnalyzer.FaceQuality
    ) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastEnrollmentSampleAt < ENROLLMENT_SAMPLE_INTERVAL_MS) return

        val yaw = face.headEulerAngleY
        // A yaw that falls in no bucket is ignored. A bucket that is already full only shows
        // guidance.
        val bucket = FaceGuardCapturePolicy.bucket(yaw) ?: return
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

        // Stamped before embedding, so a failed embed still waits a full interval before the next
        // try.
        lastEnrollmentSampleAt = now
        val embedding = runCatching {
            embeddingEngine?.embedGray(face0299)
        }.getOrNull() ?: return

        try {
            val result = enrollmentSession.add(
                bucket = bucket,
                descriptor = embedding,
                yaw = yaw,
                pitch = face.headEulerAngleX,
                quality = quality.score,
                timestampMs = now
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

            // The threshold is calibrated from this session's own samples. Nothing has been
            // written yet, so a failure here leaves the stored template as it was.
            val threshold = runCatching {
                FaceGuardIdentityEngine.calibratedThreshold(enrollmentSamples)
            }.getOrNull()
            if (threshold == null) {
                failEnrollment("Yüz kaydı tutarlı değil. Mevcut kaydınız korunuyor.")
                return
            }

            val samples = enrollmentSession.samples
            val saved = runCatching {
                // The save runs only if the commit is still open. A false result means a close
                // won, and no success is shown.
                enrollmentCommit.saveIfOpen {
                    store.saveTemplate(
                    descriptors = samples.map { it.descriptor },
                    threshold = threshold,
                    yaws = samples.map { it.yaw },
                    pitches = samples.map { it.pitch }
                    )
                }
            }
            if (saved.isFailure) {
                failEnrollment("Yüz kaydı saklanamadı. Mevcut kaydınız korunuyor.")
                return
            }
            if (saved.getOrThrow()) {
                illuminationController.release()
                runOnUiThread {
                    uiState = FaceGuardUiState(
                        title = "Yüzünüz kaydedildi",
                        message = "Artık farklı duruşlarda doğrulayabilirsiniz.",
                        progress = 1f,
                        success = true,
                        stage = FaceGuardStage.SUCCESS
                    )
                    // The delay lets the success state show before the activity returns RESULT_OK.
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

        // The live descriptor is zeroed as soon as the similarity has been computed.
        val similarity = try {
            engine.compare(embedding)
        } finally {
            embedding.fill(0f)
        }
        val now = SystemClock.elapsedRealtime()
        if (verifyStartedAt == 0L) verifyStartedAt = now
        // Frames of low quality, low brightness or a pose the template does not cover are still
        // added, but they are flagged as unusable.
        val usable = quality.score >= 0.62f &&
            quality.brightness >= 50f &&
            engine.strangerPoseCovered(face.headEulerAngleY, face.headEulerAngleX)
        val snapshot = decision.add(similarity, usable)
        // A stranger verdict is acted on only once verification has run for at least 1.1 s. It is
        // a suspicious, terminal failure.
        if (
            snapshot.decision == FaceGuardDecisionEngine.Decision.STRANGER &&
            now - verifyStartedAt >= MIN_STRANGER_DECISION_MS
        ) {
            failVerification("Kayıtlı yüzle eşleşmeyen bir yüz algılandı.", suspicious = true)
            return
        }
        // The liveness challenge has 8 s after the identity match. After that, the match and the
        // challenge start over.
        if (identityMatched && now - livenessStartedAt > MAX_LIVENESS_MS) {
            livenessEngine.reset()
            identityGuard.reset()
            identityMatched = false
        }

        // Needs the current frame above the accept threshold, at least two strong votes and no low
        // votes. The challenge starts once, on the first such frame.
        if (similarity >= engine.acceptThreshold && snapshot.strongVotes >= 2 && snapshot.lowVotes == 0) {
            if (!identityMatched) {
                identityMatched = true
                livenessStartedAt = now
                identityGuard.reset()
                livenessEngine.reset()
                livenessEngine.startChallenge(face)
            }
            identityGuard.observe(similarity)
            val liveness = livenessEngine.status(face)
            // Success needs an OWNER_CANDIDATE decision, and the identity guard must accept given
            // the liveness result.
            if (
                snapshot.decision == FaceGuardDecisionEngine.Decision.OWNER_CANDIDATE &&
                identityGuard.canComplete(liveness.passed)
            ) {
                succeedVerification()
                return
            }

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

        // Any non-matching frame drops the challenge, so liveness has to be completed over
        // consecutive matching frames.
        if (identityMatched) {
            identityGuard.reset()
            livenessEngine.reset()
            identityMatched = false
        }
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
     * Clears all verification votes, the clocks and the liveness state. The tracked face id is
     * cleared only when clearTracking is true.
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

    private fun resetEnrollmentEvidence() {
        enrollmentSession.reset()
        enrollmentRetryUntil = 0L
        lastEnrollmentSampleAt = 0L
        lastEnrollmentTrackingId = null
    }

    private fun enrollmentInstruction(): String = when (enrollmentSession.nextPose()) {
        FaceGuardEnrollmentSession.Pose.CENTER -> "Önce kameraya bakın."
        FaceGuardEnrollmentSession.Pose.NEGATIVE_SIDE -> "Başınızı yavaşça bir yana çevirin. İlerlemiyorsa diğer yana dönün."
        FaceGuardEnrollmentSession.Pose.POSITIVE_SIDE -> "Şimdi diğer yana yavaşça çevirin."
        null -> "Kaydınız tamamlanıyor…"
    }

    /**
     * Collected samples over 9. For example, 3 samples give about 0.33.
     */
    private fun enrollmentProgress(): Float =
        (enrollmentSamples.size / ENROLLMENT_SAMPLE_COUNT.toFloat()).coerceIn(0f, 1f)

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

    private fun succeedVerification() {
        // Claims the terminal state first, so a late failure or recovery completion cannot report
        // a second result.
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

        // A result-only check answers its caller through setResult. The lock-screen path reports
        // to the overlay service instead.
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

    private fun openExistingRecovery(voice: Boolean) {
        // Available only during an unresolved lock-screen verification, and only once per handoff.
        if (mode != MODE_VERIFY || returnResultOnly || resolved || recoveryHandoff) return
        FaceGuardRecoverySession.refresh(recoverySessionToken)
        // Marked before launching, so that onStop treats leaving for recovery as expected rather
        // than suspicious.
        recoveryHandoff = true
        resetVerificationEvidence(clearTracking = true)
        illuminationController.release()
        // If the launch fails, the handoff is undone and lighting and metering are restored, as in
        // onResume.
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

    private fun failVerification(reason: String, suspicious: Boolean = false) {
        // Non-suspicious failures only reset evidence and show the reason. The screen stays up and
        // nothing is reported.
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
        // Suspicious failures are terminal. The result is reported once, and the activity finishes
        // after 360 ms.
        if (!terminalState.compareAndSet(false, true)) return
        illuminationController.release()
        if (returnResultOnly) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            TheftGuardOverlayService.sendFaceGuardResult(this, false, reason)
        }
        runOnUiThread {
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
            // Once resolved, only success or error states may replace the screen, so late guidance
            // from frames still in flight cannot overwrite the outcome.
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

    private fun configureSecureFullscreen() {
        // FLAG_SECURE keeps the camera preview out of screenshots and screen recordings. The
        // screen stays on for as long as the check runs.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Lets verification appear over the lock screen and wake the display. API 27 and later use
        // the activity methods instead of the deprecated window flags.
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
        WindowCompat.setDecorFitsSystemWindows(window, false)
        configureImmersiveMode()
    }

    private fun configureImmersiveMode() {
        // Called again from onResume because the system bars can come back after the activity is
        // left.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
}
