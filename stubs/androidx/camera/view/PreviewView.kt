// Stand-in for CameraX's PreviewView (androidx.camera:camera-view): only the members this app
// calls. It is a plain View that draws nothing; the stand-in camera has no picture to show.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
