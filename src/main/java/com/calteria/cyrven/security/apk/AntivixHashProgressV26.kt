/*
 * Wraps an input stream so that the bytes read through it drive a coarse progress step from 0 to
 * 4. The observer is called only when the step changes, and never when the length is null or not
 * positive.
 */
package com.calteria.cyrven.security.apk

import java.io.FilterInputStream
import java.io.InputStream

object AntivixHashProgressV26 {

    fun input(source: InputStream, length: Long?, observer: (ApkScanProgressV26) -> Unit): InputStream = object : FilterInputStream(source) {
        private var copied = 0L; private var sent = -1
        private fun count(n: Int) { if (n <= 0) return; copied += n
            if (length != null && length > 0L) {
                // With length 1000, 450 bytes give 2.25, which becomes step 2. Reaching 1000 gives
                // 5, which is clamped to 4.
                val p = (copied.toDouble() / length * 5.0).toInt().coerceIn(0, 4)
                if (p != sent) { sent = p; observer(ApkScanProgressV26(p, "Dosya kontrol ediliyor")) }
            }
        }
        override fun read(): Int = `in`.read().also { if (it >= 0) count(1) }
        // At end of stream the -1 result is passed to count, which ignores it.
        override fun read(b: ByteArray, off: Int, len: Int): Int = `in`.read(b, off, len).also(::count)
        override fun read(b: ByteArray): Int = read(b, 0, b.size)
    }
}
