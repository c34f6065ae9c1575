package com.calteria.cyrven.security.network

import java.net.InetAddress

/**
 * One TCP or UDP flow as seen on the tunnel: local is the sender of the captured packet (the app on
 * this device), remote its destination. Used as a map key, so equality covers all six fields.
 */
data class FlowV34(
    val version: Int,
    val protocol: Int,
    val local: InetAddress,
    val remote: InetAddress,
    val localPort: Int,
    val remotePort: Int
)
