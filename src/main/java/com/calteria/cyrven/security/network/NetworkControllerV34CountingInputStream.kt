/*
 * Wraps a raw stream, counts bytes read through either read overload and throws IOException once
 * the total passes 128 MiB. At throttled intervals it writes the running count into the
 * controller's downloadBytes and then calls publish.
 */
package com.calteria.cyrven.security.network

import android.os.SystemClock

import java.io.IOException
import java.io.InputStream

internal class NetworkControllerV34CountingInputStream(
    private val controller: NetworkControllerV34,
    private val raw: InputStream
) : InputStream() {
    var count: Long = 0
    private var reported: Long = 0

    private fun received(n: Int) {
        // Skips the -1 returned at end of stream and zero-length reads.
        if (n <= 0) return
        count += n
        // Abort downloads larger than 128 MiB.
        if (count > 128L * 1024L * 1024L) throw IOException("Liste çok büyük.")
        // Report progress at most every 400 ms.
        val now = SystemClock.elapsedRealtime()
        if (now - reported >= 400) {
            reported = now
            // Holding the controller's lock keeps the downloadBytes update and publish together
            // for other code that locks the controller.
            synchronized(controller) {
                controller.downloadBytes = count
                controller.publish()
            }
        }
    }

    override fun read(): Int {
        val n = raw.read()
        if (n >= 0) received(1)
        return n
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val i = raw.read(b, off, len)
        received(i)
        return i
    }

    override fun close() = raw.close()
}
