// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves: only the
// members this app calls. The camera itself is a device: see ProcessCameraProvider.
package androidx.camera.core

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
    fun enableTorch(torch: Boolean): ListenableFuture<Void>
    fun enableLowLightBoostAsync(lowLightBoost: Boolean): ListenableFuture<Void>
}

interface CameraInfo {
    val isLowLightBoostSupported: Boolean
    val lowLightBoostState: LiveData<Int>
    fun hasFlashUnit(): Boolean
}

object LowLightBoostState {
    const val OFF = -1
    const val INACTIVE = 0
    const val ACTIVE = 1
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

abstract class UseCase
