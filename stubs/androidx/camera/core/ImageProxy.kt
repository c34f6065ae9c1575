// Stand-in for CameraX's ImageProxy and ImageInfo: only the members this app calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val format: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?

    fun toBitmap(): Bitmap

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}
