// Stand-in for CameraX's Preview use case: only the members this app calls. The stand-in camera
// draws nothing; the preview surface provider is kept and not used.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: Any)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
