/*
 * Decodes raw IPv4 or IPv6 datagrams that carry TCP or UDP into PacketV34 values, and builds reply
 * datagrams that travel in the opposite direction. Malformed, fragmented or badly checksummed
 * input is rejected with null. The parsed flow keeps the packet's source as local and its
 * destination as remote, so tcp, udp and reset swap them and send from remote to local. Builders
 * write zero into each checksum field and patch it afterwards. Parsing sums over the received
 * fields, stored checksum included, and expects zero.
 */
package com.calteria.cyrven.security.network

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

object PacketsV34 {
    const val FIN = 0x01
    const val SYN = 0x02
    const val RST = 0x04
    const val PSH = 0x08
    const val ACK = 0x10

    /**
     * Shared counter for the IPv4 identification field of built packets; it wraps when cut to 16
     * bits.
     */
    private val identifier = AtomicInteger(1)

    /**
     * Big-endian reads; u32 masks the result to an unsigned 32-bit value held in a Long.
     */
    fun u16(b: ByteArray, p: Int): Int = ((b[p].toInt() and 0xff) shl 8) or (b[p + 1].toInt() and 0xff)

    fun u32(b: ByteArray, p: Int): Long = ((u16(b, p).toLong() shl 16) or u16(b, p + 2).toLong()) and 0xffff_ffffL

    /** IPv4/IPv6 üzerindeki TCP veya UDP paketini çözer; geçersiz ya da desteklenmeyen pakette null döner. */
    fun parse(b: ByteArray): PacketV34? {
        // Shorter than a minimal IPv4 header, so neither version can be read.
        if (b.size < 20) return null
        val version = (b[0].toInt() and 0xff).ushr(4)
        val local: InetAddress
        val remote: InetAddress
        var protocol: Int
        var p: Int
        val end: Int
        when (version) {
            4 -> {
                p = (b[0].toInt() and 15) * 4
                end = u16(b, 2)
                // Rejects a header length under 20 and a total length beyond the buffer. Masking
                // 0x3fff keeps only more-fragments and the offset, so any fragment fails, while
                // don't-fragment alone passes.
                if (p < 20 || p > end || end > b.size || u16(b, 6) and 0x3fff != 0) return null
                // A valid header summed together with its stored checksum yields zero.
                if (checksum(b, 0, p) != 0) return null
                protocol = b[9].toInt() and 255
                local = InetAddress.getByAddress(b.copyOfRange(12, 16))
                remote = InetAddress.getByAddress(b.copyOfRange(16, 20))
            }
            6 -> {
                if (b.size < 40) return null
                // The payload length excludes the fixed 40-byte header; an empty payload is
                // rejected.
                p = 40; end = 40 + u16(b, 4); if (end > b.size || end == 40) return null
                protocol = b[6].toInt() and 255
                local = InetAddress.getByAddress(b.copyOfRange(8, 24))
                remote = InetAddress.getByAddress(b.copyOfRange(24, 40))
                var count = 0
                // Walks at most 8 extension headers (hop-by-hop 0, routing 43, fragment 44, AH 51,
                // destination options 60); each names the next protocol in its first byte.
                while (protocol in setOf(0, 43, 60, 51, 44)) {
                    if (++count > 8 || p + 8 > end) return null
                    val old = protocol
                    protocol = b[p].toInt() and 255
                    val n = when (old) {
                        // Masking 0xfff9 keeps the offset and more-fragments bits, so only an
                        // unfragmented fragment header passes.
                        44 -> { if (u16(b, p + 2) and 0xfff9 != 0) return null; 8 }
                        // AH length counts 4-byte units minus 2, so a length byte of 4 gives 24
                        // bytes; other headers count 8-byte units minus 1.
                        51 -> (((b[p + 1].toInt() and 255) + 2) * 4)
                        else -> (((b[p + 1].toInt() and 255) + 1) * 8)
                    }
                    p += n; if (p > end) return null
                }
            }
            else -> return null
        }
        // Only TCP (6) and UDP (17) go on, and 8 bytes of transport header must fit before end.
        if (protocol != 6 && protocol != 17 || p + 8 > end) return null
        val flow = FlowV34(version, protocol, local, remote, u16(b, p), u16(b, p + 2))
        if (protocol == 17) {
            // The UDP length includes its 8-byte header, and the payload stops there rather than
            // at end. IPv6 forbids a zero checksum; IPv4 zero means none, so only a non-zero
            // checksum is verified.
            val n = u16(b, p + 4); if (n < 8 || p + n > end || version == 6 && u16(b, p + 6) == 0) return null; if (u16(b, p + 6) != 0 && transportChecksum(local.address, remote.address, protocol, b.copyOfRange(p, p + n)) != 0) return null
            return PacketV34(flow, b.copyOfRange(p + 8, p + n))
        }
        if (p + 20 > end) return null
        // The data offset counts 4-byte words, so a high nibble of 5 gives 20 bytes. The checksum
        // spans the whole segment up to end.
        val n = ((b[p + 12].toInt() and 255).ushr(4)) * 4; if (n < 20 || p + n > end || transportChecksum(local.address, remote.address, protocol, b.copyOfRange(p, end)) != 0) return null
        var mss = 1200; var o = p + 20
        // Option 0 ends the list and 1 is a one-byte pad; any other option needs a length byte of
        // at least 2. A kind 2, length 4 MSS option is clamped to 256–1200; without one, 1200
        // stays.
        while (o < p + n) when (val kind = b[o].toInt() and 255) {
            0 -> break
            1 -> o++
            else -> { if (o + 1 >= p + n) return null; val len = b[o + 1].toInt() and 255; if (len < 2 || o + len > p + n) return null; if (kind == 2 && len == 4) mss = u16(b, o + 2).coerceIn(256, 1200); o += len }
        }
        return PacketV34(flow, b.copyOfRange(p + n, end), u32(b, p + 4), u32(b, p + 8), b[p + 13].toInt() and 255, u16(b, p + 14), mss)
    }

    fun tcp(f: FlowV34, seq: Long, ack: Long, flags: Int, window: Int, data: ByteArray = ByteArray(0)): ByteArray {
        // A SYN carries a 4-byte MSS option, which raises the data offset to 6 words.
        val option = if (flags and 0x02 != 0) 4 else 0
        val b = ByteBuffer.allocate(20 + option + data.size).order(ByteOrder.BIG_ENDIAN)
            .putShort(f.remotePort.toShort()).putShort(f.localPort.toShort()).putInt(seq.toInt()).putInt(ack.toInt())
            .put(((20 + option) / 4 shl 4).toByte()).put(flags.toByte()).putShort(window.coerceIn(0, 65535).toShort()).putShort(0).putShort(0)
        // Kind 2, length 4, advertising 1200.
        if (option > 0) b.put(2).put(4).putShort(1200)
        // The checksum at offset 16 is computed while the field is still zero, with the addresses
        // ordered as in the reply header.
        val bytes = b.put(data).array(); ByteBuffer.wrap(bytes).putShort(16, transportChecksum(f.remote.address, f.local.address, 6, bytes).toShort())
        return ip(f.version, f.remote, f.local, 6, bytes)
    }

    fun udp(f: FlowV34, data: ByteArray): ByteArray {
        // 65507 is the most payload that fits in a 65535-byte IPv4 packet after 20 + 8 header
        // bytes.
        require(data.size <= 65507); val b = ByteBuffer.allocate(8 + data.size).order(ByteOrder.BIG_ENDIAN)
            .putShort(f.remotePort.toShort()).putShort(f.localPort.toShort()).putShort((8 + data.size).toShort()).putShort(0).put(data).array()
        // A computed zero is sent as 0xffff, since zero in the field means no checksum.
        var check = transportChecksum(f.remote.address, f.local.address, 17, b); if (check == 0) check = 0xffff
        ByteBuffer.wrap(b).putShort(6, check.toShort()); return ip(f.version, f.remote, f.local, 17, b)
    }

    fun reset(p: PacketV34): ByteArray {
        // If the offending segment had ACK, the RST reuses its acknowledgment as sequence.
        // Otherwise RST|ACK acknowledges everything it occupied, so a SYN at 1000 with no payload
        // gives acknowledgment 1001.
        return if (p.has(ACK)) tcp(p.flow, p.acknowledgment, 0, RST, 0)
        else tcp(p.flow, 0, next(p.sequence, p.payload.size + if (p.has(SYN)) 1 else 0), RST or ACK, 0)
    }

    /**
     * Sequence arithmetic modulo 2^32, so next(0xffffffff) is 0.
     */
    fun next(n: Long, by: Int = 1) = n + by and 0xffff_ffffL
    /**
     * Signed distance that survives wraparound: delta(1, 0xffffffff) is 2.
     */
    fun delta(a: Long, b: Long) = (a - b).toInt()

    private fun ip(v: Int, s: InetAddress, t: InetAddress, protocol: Int, data: ByteArray): ByteArray {
        // IPv6 header with zero traffic class and flow label, then payload length, next header and
        // hop limit 64.
        if (v == 6) return ByteBuffer.allocate(40 + data.size).order(ByteOrder.BIG_ENDIAN).putInt(0x60000000).putShort(data.size.toShort()).put(protocol.toByte()).put(64).put(s.address).put(t.address).put(data).array()
        // IPv4 header of 5 words with no options, zero fragment fields and TTL 64; the checksum is
        // patched at offset 10.
        val b = ByteBuffer.allocate(20 + data.size).order(ByteOrder.BIG_ENDIAN).put(0x45).put(0).putShort((20 + data.size).toShort()).putShort(identifier.incrementAndGet().toShort()).putShort(0).put(64).put(protocol.toByte()).putShort(0).put(s.address).put(t.address).put(data).array()
        ByteBuffer.wrap(b).putShort(10, checksum(b, 0, 20).toShort()); return b
    }

    /** Birler tümleyeni sağlama toplamı. */
    fun checksum(b: ByteArray, offset: Int = 0, length: Int = b.size - offset, initial: Long = 0): Int {
        var sum = initial; var i = offset; var end = offset + length
        // Adds 16-bit words; an odd trailing byte counts as the high half of a word.
        while (i + 1 < end) { sum += u16(b, i); i += 2 }
        if (i < end) sum += (b[i].toInt() and 255) shl 8
        // Folds carries back into 16 bits before inverting: words 0x0001 and 0xffff sum to
        // 0x10000, fold to 0x0001 and give 0xfffe.
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return (sum.toInt().inv()) and 0xffff
    }

    /** Sahte başlık (adresler, protokol, uzunluk) ile birlikte TCP/UDP sağlama toplamı. */
    private fun transportChecksum(s: ByteArray, t: ByteArray, p: Int, segment: ByteArray): Int {
        // The pseudo-header is 12 bytes for IPv4: addresses, a zero byte, protocol and a 16-bit
        // length. For IPv6 it is 40 bytes: addresses, a 32-bit length, then three zero bytes and
        // protocol.
        val buf = ByteBuffer.allocate(s.size * 2 + if (s.size == 4) 4 else 8).order(ByteOrder.BIG_ENDIAN).put(s).put(t)
        if (s.size == 4) buf.put(0).put(p.toByte()).putShort(segment.size.toShort()) else buf.putInt(segment.size).putInt(p)
        val prefix = buf.array(); return checksum(prefix + segment)
    }
}
