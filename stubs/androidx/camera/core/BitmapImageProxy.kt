// Stand-in for a CameraX analysis frame: the camera is a device, so a test or the start hands the
// stand-in camera a bitmap, and this wraps it the way CameraX delivers frames to ImageAnalysis:
// YUV_420_888 (BT.601 video range, chroma subsampled 2x2) with the sensor rotation in its info.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

class BitmapImageProxy(
    bitmap: Bitmap,
    rotationDegrees: Int = 0,
) : ImageProxy {
    private val source = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    private var closed = false

    override val width: Int = source.width
    override val height: Int = source.height
    override val format: Int = ImageFormat.YUV_420_888
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees: Int = rotationDegrees
    }
    override val planes: Array<ImageProxy.PlaneProxy> = yuvPlanes()
    override val image: Image? = FrameImage()

    val isClosed: Boolean
        get() = synchronized(this) { closed }

    override fun toBitmap(): Bitmap = source.copy(Bitmap.Config.ARGB_8888, true)

    override fun close() {
        synchronized(this) { closed = true }
    }

    private fun yuvPlanes(): Array<ImageProxy.PlaneProxy> {
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val y = ByteArray(width * height)
        val u = ByteArray(chromaWidth * chromaHeight)
        val v = ByteArray(chromaWidth * chromaHeight)
        for (index in pixels.indices) {
            val color = pixels[index]
            val r = (color shr 16) and 255
            val g = (color shr 8) and 255
            val b = color and 255
            y[index] = (16 + (66 * r + 129 * g + 25 * b + 128) / 256).coerceIn(0, 255).toByte()
            val px = index % width
            val py = index / width
            if (px % 2 == 0 && py % 2 == 0) {
                val at = (py / 2) * chromaWidth + px / 2
                u[at] = (128 + (-38 * r - 74 * g + 112 * b + 128) / 256).coerceIn(0, 255).toByte()
                v[at] = (128 + (112 * r - 94 * g - 18 * b + 128) / 256).coerceIn(0, 255).toByte()
            }
        }
        return arrayOf(Plane(y, width), Plane(u, chromaWidth), Plane(v, chromaWidth))
    }

    private class Plane(private val bytes: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer
            get() = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
        override val pixelStride: Int = 1
    }

    /** The media image behind the frame, as ImageProxy.getImage() gives it. */
    private inner class FrameImage : Image() {
        private val mediaPlanes: Array<Image.Plane> = this@BitmapImageProxy.planes.map { plane ->
            object : Image.Plane() {
                override fun getRowStride(): Int = plane.rowStride
                override fun getPixelStride(): Int = plane.pixelStride
                override fun getBuffer(): ByteBuffer = plane.buffer
            }
        }.toTypedArray()

        override fun getFormat(): Int = this@BitmapImageProxy.format
        override fun getWidth(): Int = this@BitmapImageProxy.width
        override fun getHeight(): Int = this@BitmapImageProxy.height
        /**
         * The timestamp is fixed at 0 here, unlike a camera Image, whose timestamp is the capture
         * time of the frame.
         */
        override fun getTimestamp(): Long = 0L
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Image.Plane> = mediaPlanes
        override fun close() = this@BitmapImageProxy.close()
    }
}
