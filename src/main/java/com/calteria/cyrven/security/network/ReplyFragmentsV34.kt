/*
 * Splits a reply datagram larger than 1280 bytes into fragments that each fit within 1280. IPv4
 * fragments reuse the first 20 bytes as their header and set offset and more-fragments. IPv6
 * fragments add an 8-byte Fragment header after the first 40 bytes. All fragments of one packet
 * share an identifier taken from a counter.
 */
package com.calteria.cyrven.security.network

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/** TUN'a yazılan yanıtları MTU'yu aşmayacak IP parçalarına böler. */
object ReplyFragmentsV34 {
    private const val MTU = 1280
    private val id = AtomicInteger(0)

    /** MTU'ya sığan paketi olduğu gibi, sığmayanı IPv4 ya da IPv6 parçaları olarak döner. */
    fun split(packet: ByteArray): List<ByteArray> {
        if (packet.size <= MTU) return listOf(packet)
        val version = (packet[0].toInt() and 255).ushr(4)
        val header = if (version == 4) 20 else 40
        // 1248 and 1232 are multiples of 8, as fragment offsets require: a 3000-byte IPv4 packet
        // yields 1248, 1248 and 484 payload bytes at offsets 0, 156 and 312 units.
        val chunk = if (version == 4) MTU - 32 else MTU - 48
        val output = ArrayList<ByteArray>()
        val identifier = id.incrementAndGet()
        var offset = 0
        while (header + offset < packet.size) {
            val count = minOf(chunk, packet.size - header - offset); val more = header + offset + count < packet.size
            val p = ByteArray(header + (if (version == 6) 8 else 0) + count)
            packet.copyInto(p, endIndex = header); val b = ByteBuffer.wrap(p)
            if (version == 4) {
                // The offset goes in 8-byte units with 0x2000 marking more fragments; the checksum
                // field is zeroed before it is recomputed.
                b.putShort(2, p.size.toShort()).putShort(4, identifier.toShort()).putShort(6, ((offset / 8) or if (more) 0x2000 else 0).toShort()).putShort(10, 0)
                b.putShort(10, PacketsV34.checksum(p, 0, 20).toShort())
            } else {
                // Because the byte offset is a multiple of 8, it already sits in the 13-bit field
                // shifted left by 3, leaving bit 0 for more-fragments.
                p[6] = 44; p[40] = packet[6]; b.putShort(4, (p.size - 40).toShort()); b.putShort(42, (offset or if (more) 1 else 0).toShort()).putInt(44, identifier)
            }
            packet.copyInto(p, header + if (version == 6) 8 else 0, header + offset, header + offset + count); output += p; offset += count
        }
        return output
    }
}
