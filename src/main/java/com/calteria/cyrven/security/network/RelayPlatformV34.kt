/*
 * Callbacks the relay needs from its host: blocking and transfer reports, threat lookup, an owner
 * number for a flow, socket preparation, target addresses and permission checks. Each overload
 * that takes a stamp defaults to the same call without it, dropping the stamp, and blockedHttp
 * defaults to blocked with a null threat. Members without bodies must be implemented.
 */
package com.calteria.cyrven.security.network

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.security.NoSuchAlgorithmException

interface RelayPlatformV34 {
    fun online(): Boolean = true
    fun blocked(uid: Int, domain: String, threat: ThreatV34?)
    fun transferred(uid: Int, uploaded: Int, downloaded: Int)
    fun blockedHttp(uid: Int, domain: String) = blocked(uid, domain, null)
     fun blocked(uid: Int, domain: String, threat: ThreatV34?, stamp: String) = blocked(uid, domain, threat)
    fun transferred(uid: Int, uploaded: Int, downloaded: Int, stamp: String) = transferred(uid, uploaded, downloaded)
    fun blockedHttp(uid: Int, domain: String, stamp: String) = blockedHttp(uid, domain)
    fun blockPlainHttp(): Boolean = false
    /**
     * Defaults: attribution returns an empty string, online true and blockPlainHttp false.
     */
    fun attribution(uid: Int): String = ""
    fun connection(uid: Int) {}
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun observedHost(uid: Int, domain: String) {}
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun observedHost(uid: Int, domain: String, stamp: String) = observedHost(uid, domain)
    fun connection(uid: Int, stamp: String) = connection(uid)
    fun exposedCredentials(uid: Int, domain: String, headers: Set<String>, stamp: String) {}
    fun threat(domain: String): ThreatV34?
    fun owner(flow: FlowV34): Int
    @Throws(IOException::class)
    fun prepare(socket: Socket)
    @Throws(IOException::class)
    fun prepare(socket: DatagramSocket)
    @Throws(IOException::class)
    fun target(flow: FlowV34): InetSocketAddress
    fun allowed(uid: Int): Boolean
    fun problem(message: String)
}
