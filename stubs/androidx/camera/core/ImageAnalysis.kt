// Stand-in for CameraX's ImageAnalysis use case: only the members this app calls. The stand-in
// camera (ProcessCameraProvider.deliver) hands frames to the analyzer on its executor, as CameraX does.
package androidx.camera.core

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

class ImageAnalysis private constructor(
    val backpressureStrategy: Int,
    val targetResolution: Size?,
    var targetRotation: Int,
) : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        synchronized(this) {
            this.executor = executor
            this.analyzer = analyzer
        }
    }

    fun clearAnalyzer() {
        synchronized(this) {
            executor = null
            analyzer = null
        }
    }

    /** Runs the analyzer on its executor; with no analyzer set the frame is closed unread. */
    internal fun deliver(frame: ImageProxy) {
        val (target, run) = synchronized(this) { executor to analyzer }
        if (target == null || run == null) {
            frame.close()
            return
        }
        target.execute { run.analyze(frame) }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        private var resolution: Size? = null
        private var rotation = Surface.ROTATION_0

        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }
        fun setTargetResolution(resolution: Size): Builder = apply { this.resolution = resolution }
        fun setTargetRotation(rotation: Int): Builder = apply { this.rotation = rotation }
        fun build(): ImageAnalysis = ImageAnalysis(strategy, resolution, rotation)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}
