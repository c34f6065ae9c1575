// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle): only the
// members this app calls. There is no camera hardware behind it: the bound camera is a front
// camera without flash or low-light boost, and frames reach the bound ImageAnalysis only when a
// test or the start hands them to deliver().
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.LowLightBoostState
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /** The camera of the last bind, or null when nothing is bound. */
    var camera: Camera? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        synchronized(bound) {
            bound += useCases
        }
        // As in CameraX, the use cases stay bound until their lifecycle is destroyed.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                synchronized(bound) { bound -= useCases.toSet() }
            }
        })
        return DeviceCamera(selector).also { camera = it }
    }

    fun unbindAll() {
        synchronized(bound) { bound.clear() }
        camera = null
    }

    /** Hands one frame from the device to every bound ImageAnalysis, or closes it if none is bound. */
    fun deliver(frame: ImageProxy) {
        val analyses = synchronized(bound) { bound.filterIsInstance<ImageAnalysis>() }
        if (analyses.isEmpty()) frame.close() else analyses.forEach { it.deliver(frame) }
    }

    private class DeviceCamera(@Suppress("UNUSED_PARAMETER") selector: CameraSelector) : Camera {
        override val cameraControl: CameraControl = object : CameraControl {
            override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
                Futures.immediateFuture(FocusMeteringResult(true))

            override fun enableTorch(torch: Boolean): ListenableFuture<Void> =
                Futures.immediateFailedFuture(IllegalStateException("No flash unit"))

            override fun enableLowLightBoostAsync(lowLightBoost: Boolean): ListenableFuture<Void> =
                Futures.immediateFailedFuture(IllegalStateException("Low-light boost is not supported"))
        }
        override val cameraInfo: CameraInfo = object : CameraInfo {
            override val isLowLightBoostSupported: Boolean = false
            override val lowLightBoostState: LiveData<Int> = MutableLiveData(LowLightBoostState.OFF)
            override fun hasFlashUnit(): Boolean = false
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
