/*
 * Classifies the first bytes of an outgoing stream as a TLS ClientHello or an HTTP request and
 * extracts the destination host. probe is the entry point. A first byte of 22 goes to tls, which
 * joins handshake records and passes the ClientHello body to clientHello for the server name.
 * Other input must pass httpCandidate before its request line and headers are parsed. Each result
 * is NeedMore, Hidden, a host, or Http, and host names pass through DomainsV34.normalize.
 */
package com.calteria.cyrven.security.network

import java.net.URI

object HostsV34 {
    private val methodToken = Regex("[!#\$%&'*+.^_`|~0-9A-Za-z-]{1,32}")
    private val requestLine = Regex("[!#\$%&'*+.^_`|~0-9A-Za-z-]{1,32} [^\\r\\n ]+ HTTP/(?:1\\.[01]|2\\.0)")
    private val usualMethods = listOf("GET", "POST", "HEAD", "PUT", "DELETE", "OPTIONS", "CONNECT", "PATCH", "TRACE", "PRI", "PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "REPORT", "SEARCH")

    /**
     * Accepts a full request line, or a prefix that could still become one. With a space in the
     * first 64 bytes, the token must be a listed method. Without one, input of at most 32 bytes
     * passes if the token begins a listed method, so "PO" passes but "XYZ" fails.
     */
    fun httpCandidate(b: ByteArray): Boolean {
        if (b.isEmpty()) return false
        val line = String(b, Charsets.ISO_8859_1).substringBefore("\r\n")
        if (requestLine.matches(line)) return true
        val head = String(b, 0, minOf(64, b.size), Charsets.US_ASCII)
        val token = head.substringBefore(' ')
        if (!methodToken.matches(token)) return false
        return if (head.contains(' ')) usualMethods.contains(token)
        else b.size <= 32 && usualMethods.any { it.startsWith(token) }
    }

    fun probe(b: ByteArray, earlyHttp: Boolean = false): HostProbeV34 {
        if (b.isEmpty()) return HostProbeV34.NeedMore
        if (b[0].toInt().and(255) == 22) return tls(b)
        if (!httpCandidate(b)) return HostProbeV34.Hidden
        val text = String(b, Charsets.ISO_8859_1)
        val lineEnd = text.indexOf("\r\n")
        // With no line end, 32768 bytes or more counts as hidden; less waits for more data.
        if (lineEnd < 0) return if (b.size >= 16_384 * 2) HostProbeV34.Hidden else HostProbeV34.NeedMore
        val first = text.substring(0, lineEnd)
        if (!requestLine.matches(first)) return HostProbeV34.Hidden
        // The whole header block up to the blank line is needed unless earlyHttp is set for a
        // non-CONNECT request. At 32768 bytes without it, the result is Http with an empty host.
        if (!(earlyHttp && !first.startsWith("CONNECT ")) && !text.contains("\r\n\r\n"))
            return if (b.size >= 16_384 * 2) HostProbeV34.Http("") else HostProbeV34.NeedMore
        val parts = first.split(' ')
        val method = first.substringBefore(' ')
        val target = parts.getOrNull(1).orEmpty()
        // CONNECT uses the host of "host:port" and absolute http(s) targets use the URI host.
        // Otherwise the Host header is used.
        val targetHost = when {
            method == "CONNECT" -> target.substringBefore(':')
            target.startsWith("http://", true) || target.startsWith("https://", true) -> runCatching { URI(target).host }.getOrNull()
            else -> null
        }
        val headerEnd = text.indexOf("\r\n\r\n")
        val headers = text.substring(0, if (headerEnd >= 0) headerEnd else text.length).lineSequence().drop(1).toList()
        val host = targetHost ?: headers.firstOrNull { it.startsWith("Host:", true) }?.substringAfter(':')?.trim()
        // Lists which authorization headers carry a non-blank value, only once the header block is
        // complete.
        val sensitive = if (headerEnd < 0) emptySet() else setOf("Authorization", "Proxy-Authorization").filter { h -> headers.any { it.substringBefore(':').equals(h, true) && it.contains(':') && it.substringAfter(':').isNotBlank() } }.toSet()
        return HostProbeV34.Http(DomainsV34.normalize(host.orEmpty().substringBefore(':')).orEmpty(), sensitive, method == "CONNECT")
    }

    private fun tls(b: ByteArray): HostProbeV34 {
        var offset = 0
        val hand = java.io.ByteArrayOutputStream()
        // Each record header is 5 bytes: type 22, major 3, minor at most 4, and a 16-bit length up
        // to 18432. Bodies are joined so a split ClientHello is read whole.
        while (offset + 5 <= b.size) {
            if (b[offset].toInt().and(255) != 22 || b[offset + 1].toInt().and(255) != 3 || b[offset + 2].toInt().and(255) > 4) return HostProbeV34.Hidden
            val len = PacketsV34.u16(b, offset + 3)
            if (len > 18 * 1024) return HostProbeV34.Hidden
            if (offset + 5 + len > b.size) return HostProbeV34.NeedMore
            hand.write(b, offset + 5, len)
            offset += 5 + len
            val bytes = hand.toByteArray()
            if (bytes.size < 4) continue
            if (bytes[0].toInt().and(255) != 1) return HostProbeV34.Hidden
            // Handshake type must be 1, with a 24-bit length of at most 65531. For example, length
            // bytes 00 01 00 give 256, so 260 joined bytes are needed.
            val handLen = (bytes[1].toInt().and(255) shl 16) or PacketsV34.u16(bytes, 2)
            if (handLen > 65_531) return HostProbeV34.Hidden
            if (bytes.size < handLen + 4) continue
            return clientHello(bytes.copyOfRange(4, handLen + 4))
        }
        return if (b.size >= 65_535) HostProbeV34.Hidden else HostProbeV34.NeedMore
    }

    private fun clientHello(h: ByteArray): HostProbeV34 {
        if (h.size < 35) return HostProbeV34.Hidden
        // Skips version and random (34 bytes), session id, cipher suites and compression methods,
        // which ends at the extensions length.
        var o = 34 + h[34].toInt().and(255) + 1
        if (o + 2 > h.size) return HostProbeV34.Hidden
        o += PacketsV34.u16(h, o) + 2
        if (o >= h.size) return HostProbeV34.Hidden
        o += h[o].toInt().and(255) + 1
        if (o + 2 > h.size) return HostProbeV34.Hidden
        val end = o + 2 + PacketsV34.u16(h, o)
        o += 2
        if (end > h.size) return HostProbeV34.Hidden
        while (o + 4 <= end) {
            val type = PacketsV34.u16(h, o)
            val len = PacketsV34.u16(h, o + 2)
            o += 4
            if (o + len > end) return HostProbeV34.Hidden
            // Server name extension: the first entry of name type 0 decides the result.
            if (type == 0 && len >= 5) {
                var p = o + 2
                val listEnd = p + PacketsV34.u16(h, o)
                if (listEnd > o + len) return HostProbeV34.Hidden
                while (p + 3 <= listEnd) {
                    val nameType = h[p].toInt().and(255)
                    val nameLen = PacketsV34.u16(h, p + 1)
                    p += 3
                    if (p + nameLen > listEnd) return HostProbeV34.Hidden
                    if (nameType == 0) return DomainsV34.normalize(String(h, p, nameLen, Charsets.US_ASCII))?.let(HostProbeV34::Host) ?: HostProbeV34.Hidden
                    p += nameLen
                }
            }
            o += len
        }
        return HostProbeV34.Hidden
    }
}
