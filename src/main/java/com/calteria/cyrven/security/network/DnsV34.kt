package com.calteria.cyrven.security.network

import java.net.InetAddress

/** Minimal DNS message reading for the relay: the question, a negative answer and reply names. */
object DnsV34 {
    /** Header id, first question name, offset after that question and its type; null if malformed. */
    fun question(msg: ByteArray): DnsQuestionV34? {
        if (msg.size < 12 || PacketsV34.u16(msg, 4) < 1) return null
        val (name, next) = name(msg, 12) ?: return null
        if (next + 4 > msg.size) return null
        return DnsQuestionV34(PacketsV34.u16(msg, 0), name, next + 4, PacketsV34.u16(msg, next))
    }

    /**
     * NXDOMAIN reply to a query: its id, opcode and recursion-desired bit, the single question, and
     * no records.
     */
    fun negative(query: ByteArray): ByteArray? {
        val question = question(query) ?: return null
        val reply = query.copyOf(question.end)
        reply[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()
        reply[3] = 0x83.toByte()
        reply[4] = 0; reply[5] = 1
        for (i in 6 until 12) reply[i] = 0
        return reply
    }

    /**
     * The question name, then the owner and target names of the answer records (CNAME, DNAME) and
     * the IPv4 addresses of A records. Stops quietly at a malformed record.
     */
    fun namesInReply(reply: ByteArray, question: String?): Iterable<String> {
        val names = linkedSetOf<String>()
        question?.takeIf { it.isNotEmpty() }?.let(names::add)
        if (reply.size < 12) return names
        var offset = 12
        repeat(PacketsV34.u16(reply, 4)) {
            val (_, next) = name(reply, offset) ?: return names
            offset = next + 4
        }
        repeat(PacketsV34.u16(reply, 6)) {
            val (owner, next) = name(reply, offset) ?: return names
            if (next + 10 > reply.size) return names
            val type = PacketsV34.u16(reply, next)
            val length = PacketsV34.u16(reply, next + 8)
            val data = next + 10
            if (data + length > reply.size) return names
            if (owner.isNotEmpty()) names += owner
            when (type) {
                5, 39 -> name(reply, data)?.first?.takeIf { it.isNotEmpty() }?.let(names::add)
                1 -> if (length == 4) names += InetAddress.getByAddress(reply.copyOfRange(data, data + 4)).hostAddress.orEmpty()
            }
            offset = data + length
        }
        return names
    }

    /** A possibly compressed name at offset, lower-cased, and the offset after it in place. */
    private fun name(msg: ByteArray, start: Int): Pair<String, Int>? {
        val labels = mutableListOf<String>()
        var offset = start
        var end = -1
        var jumps = 0
        while (true) {
            if (offset >= msg.size) return null
            val length = msg[offset].toInt() and 0xff
            when {
                length == 0 -> { if (end < 0) end = offset + 1; break }
                length and 0xc0 == 0xc0 -> {
                    if (offset + 1 >= msg.size || ++jumps > 16) return null
                    if (end < 0) end = offset + 2
                    offset = ((length and 0x3f) shl 8) or (msg[offset + 1].toInt() and 0xff)
                }
                length > 63 || offset + 1 + length > msg.size -> return null
                else -> {
                    labels += String(msg, offset + 1, length, Charsets.ISO_8859_1).lowercase()
                    offset += 1 + length
                }
            }
        }
        val name = labels.joinToString(".")
        return if (name.length > 253) null else name to end
    }
}
