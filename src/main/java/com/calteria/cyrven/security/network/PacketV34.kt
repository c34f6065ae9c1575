/*
 * One decoded TCP or UDP packet: flow, payload, sequence numbers, flags, window and MSS.
 */
package com.calteria.cyrven.security.network

data class PacketV34(
    val flow: FlowV34,
    val payload: ByteArray,
    val sequence: Long = 0,
    val acknowledgment: Long = 0,
    val flags: Int = 0,
    val window: Int = 65535,
    val mss: Int = 1200
) {
    fun has(flag: Int) = flags and flag != 0
}
