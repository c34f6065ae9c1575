/*
 * Probe outcomes: more data needed, hidden, a host name, or an HTTP host with headers and a tunnel
 * flag.
 */
package com.calteria.cyrven.security.network

sealed class HostProbeV34 { data object NeedMore:HostProbeV34(); data object Hidden:HostProbeV34(); data class Host(val name:String):HostProbeV34(); data class Http(val name:String, val credentialHeaders:Set<String> = emptySet(), val tunnel:Boolean = false):HostProbeV34() }
