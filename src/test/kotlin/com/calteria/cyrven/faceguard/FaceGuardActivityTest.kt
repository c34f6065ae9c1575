/*
 * Drives the face guard screen end to end under Robolectric. A fake keystore and the camera
 * permission are set up before each test. Frames then go through ProcessCameraProvider with the
 * faces FaceDetection is told to report, and the main looper's clock is advanced by hand.
 * Enrollment across nine head poses must save a template and finish with RESULT_OK. An owner check
 * against a template built by enrollOwner must pass the owner after a liveness challenge, and must
 * refuse a stranger with RESULT_CANCELED while keeping the template. Display frames stay paused
 * from start until tearDown.
 */
package com.calteria.cyrven.faceguard

import com.calteria.cyrven.FakeAndroidKeyStore
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.BitmapImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.faceguard.FaceGuardTestFrames.face
import com.calteria.cyrven.security.faceguard.FaceGuardIdentityEngine
import com.calteria.cyrven.security.faceguard.FaceGuardImageUtils
import com.calteria.cyrven.security.faceguard.FaceGuardLocalDescriptorEngine
import com.calteria.cyrven.security.faceguard.FaceGuardStore
import com.calteria.cyrven.ui.screens.theftguard.FaceGuardActivity
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceGuardActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nine yaw angles, three frontal, three growing to the left and three to the right;
     * enrollOwner stores the same list with its template.
     */
    private val poseYaws = listOf(0f, 0f, 0f, -10f, -14f, -18f, 10f, 14f, 18f)

    @Before
    fun setUp() {
        // The keystore must be installed before anything touches FaceGuardStore.
        FakeAndroidKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun enrollmentOfNinePosesSavesTheTemplate() {
        val activity = start(FaceGuardActivity.enrollmentIntent(app))
        val owner = FaceGuardTestFrames.owner()

        // Leaves 800 ms of looper time after each pose frame, then 600 ms more so the template can
        // be saved and the screen can finish.
        poseYaws.forEach { yaw -> show(owner, face(yaw), afterMs = 800) }
        idle(600)

        assertTrue(FaceGuardStore(app).hasTemplate())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownerCheckPassesTheOwnerAfterTheLivenessChallenge() {
        enrollOwner()
        val activity = start(FaceGuardActivity.ownerCheckIntent(app))
        val owner = FaceGuardTestFrames.owner()

        // The first frame is followed by 750 ms, so the check has settled before the challenge
        // frames arrive.
        show(owner, face(), afterMs = 750)
        // The challenge is drawn at random (a blink, or a turn either way): these frames blink,
        // then turn to each side and back.
        val moves = listOf(face(), face(), face(eyesOpen = 0.1f), face(), face(yaw = 10f), face(), face(yaw = -10f), face()) +
            List(4) { face() }
        // Stops once the activity is finishing, because show waits for every frame to be closed.
        // The four extra frontal frames give the check room to decide.
        for (move in moves) {
            if (activity.isFinishing) break
            show(owner, move)
        }
        idle(200)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownerCheckRefusesAnotherFace() {
        enrollOwner()
        val activity = start(FaceGuardActivity.ownerCheckIntent(app))
        val stranger = FaceGuardTestFrames.stranger()

        show(stranger, face(), afterMs = 750)
        // Up to nine more stranger frames, stopping as soon as the screen is finishing.
        repeat(9) { if (!activity.isFinishing) show(stranger, face()) }
        idle(400)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertTrue(FaceGuardStore(app).hasTemplate())
    }

    /** The owner's template, made the way enrollment makes it from the owner's frames. */
    private fun enrollOwner() {
        // Crops the owner frame once and embeds the same crop nine times; the threshold is
        // calibrated from those nine descriptors.
        val crop = FaceGuardImageUtils.cropIdentityGray(BitmapImageProxy(FaceGuardTestFrames.owner()), face(), 0, 360)!!
        val descriptors = List(poseYaws.size) { FaceGuardLocalDescriptorEngine(app).embedGray(crop) }
        FaceGuardStore(app).saveTemplate(
            descriptors,
            FaceGuardIdentityEngine.calibratedThreshold(descriptors),
            poseYaws,
            List(poseYaws.size) { 0f },
        )
    }

    /**
     * Starts the screen with display frames stopped: its reticle animates forever, and Robolectric
     * would otherwise keep drawing frames of it. The composition itself still runs.
     */
    private fun start(intent: Intent): FaceGuardActivity {
        ShadowChoreographer.setPaused(true)
        // Lets one second of main-looper time pass after setup, before any frame is shown.
        return Robolectric.buildActivity(FaceGuardActivity::class.java, intent).setup().get().also { idle(1_000) }
    }

    @After
    fun tearDown() {
        ShadowChoreographer.setPaused(false)
    }

    /**
     * Hands one frame to the camera, with the face the detector reports for it, waits until the
     * activity has judged and closed it, then lets afterMs pass on the clock.
     */
    private fun show(bitmap: Bitmap, face: Face?, afterMs: Long = 100) {
        val frame = BitmapImageProxy(bitmap)
        // A null face tells the detector to report no faces for this frame.
        FaceDetection.setFaces(frame.image!!, listOfNotNull(face))
        ProcessCameraProvider.getInstance(app).get().deliver(frame)
        // Waits on the wall clock, not the paused looper, because the frame is closed away from
        // the test thread. After 20 seconds the test fails instead of hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!frame.isClosed) {
            check(System.currentTimeMillis() < deadline) { "frame never closed" }
            Thread.sleep(2)
        }
        idle(afterMs)
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
