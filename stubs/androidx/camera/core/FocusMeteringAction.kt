// Stand-in for CameraX's focus and metering types: only the members this app calls.
package androidx.camera.core

class MeteringPoint internal constructor(val x: Float, val y: Float, val size: Float)

/** Maps sensor-space points to the 0..1 range of the given width and height. */
class SurfaceOrientedMeteringPointFactory(
    private val width: Float,
    private val height: Float,
    @Suppress("UNUSED_PARAMETER") useCase: UseCase,
) {
    fun createPoint(x: Float, y: Float, size: Float): MeteringPoint =
        MeteringPoint(x / width, y / height, size)
}

class FocusMeteringAction private constructor(
    val point: MeteringPoint,
    val flags: Int,
    val autoCancel: Boolean,
) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancel = true

        fun disableAutoCancel(): Builder = apply { autoCancel = false }
        fun build(): FocusMeteringAction = FocusMeteringAction(point, flags, autoCancel)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
        const val FLAG_AWB = 4
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)
