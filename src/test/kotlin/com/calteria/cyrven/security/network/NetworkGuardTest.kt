/*
 * Runs the network controller and its packet relay under Robolectric, against servers the tests
 * start on loopback. Before each test the controller singleton is cleared, the active network is
 * given Wi-Fi with internet capability, and the test waits until the bundled block lists have
 * loaded. After each test the controller is detached. One test feeds hand-built TCP and DNS
 * packets into the relay, reads what the relay writes back from a queue, and checks forwarding, a
 * DNS answer, a refusal for a listed domain and the event that refusal publishes. The other test
 * points the list URLs at a local HTTP server, forces an update and checks the index that replaces
 * the old one.
 */
package com.calteria.cyrven.security.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Network.openConnection reaches libcore methods the JVM lacks; on loopback a plain connection does. */
@Implements(Network::class)
class LoopbackNetworkShadow : ShadowNetwork() {
    /**
     * Under this shadow, opening a URL through a Network ignores the network binding and connects
     * directly with no proxy, so loopback servers are reachable.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection(Proxy.NO_PROXY)
}

/**
 * The shadow is registered for the whole class, so Network objects in both tests use it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkShadow::class])
class NetworkGuardTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private lateinit var controller: NetworkControllerV34

    /**
     * Order matters here. Clearing the static instance first stops get() from handing back the
     * previous test's controller. The capabilities are set before get() and attach() so the
     * controller starts out seeing Wi-Fi.
     */
    @Before
    fun freshControllerOnWifi() {
        // The controller is a process singleton; each test gets one bound to its own application.
        NetworkControllerV34::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifiCapabilities())
        controller = NetworkControllerV34.get(context)
        controller.attach()
        // The bundled seeds load on the controller's own thread.
        waitFor { controller.state.value.listReady }
    }

    private fun wifiCapabilities() = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @After
    fun detach() = controller.detach()

    /**
     * Polls every 20 ms without idling the main looper, so it only suits conditions that the
     * controller's own threads change. On timeout the failure message carries the current state,
     * which shows how far the controller got.
     */
    private fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out: ${controller.state.value}" }; Thread.sleep(20) }
    }

    /**
     * Builds a standard DNS query. The header is the id, flags 0x0100 (recursion desired), one
     * question, then zero for the answer count and zero for both the authority and additional
     * counts, written as one int. The name follows as length-prefixed labels ending in a zero
     * byte, then type A and class IN. For "ok.example" that is 12 + 3 + 8 + 1 + 4 = 28 bytes, and
     * copyOf trims the 512-byte buffer to that length.
     */
    private fun dnsQuery(id: Int, name: String): ByteArray {
        val body = ByteBuffer.allocate(512).putShort(id.toShort()).putShort(0x0100).putShort(1).putShort(0).putInt(0)
        name.split('.').forEach { body.put(it.length.toByte()).put(it.toByteArray()) }
        body.put(0).putShort(1).putShort(1)
        return body.array().copyOf(body.position())
    }

    @Test
    fun relayForwardsTcpAndDnsToLoopbackAndBlocksAShippedListDomain() {
        // This echo server accepts one connection and writes back every byte it reads until end of
        // stream, so the payload that returns through the relay must equal the request.
        val echo = ServerSocket(0, 8, loopback)
        thread(isDaemon = true) { runCatching { echo.accept().use { s: Socket -> val b = ByteArray(4096); while (true) { val n = s.getInputStream().read(b); if (n < 0) break; s.getOutputStream().write(b, 0, n) } } } }
        val resolver = DatagramSocket(0, loopback)
        // This resolver answers every query the same way. It sets the flags to a no-error
        // response, sets the answer count to 1, and appends one A record: a name pointer to offset
        // 12, TTL 60, address 127.0.0.2. Because it never refuses, a refusal can only come from
        // the relay.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(512), 512); resolver.receive(packet)
                    val reply = packet.data.copyOf(packet.length)
                    reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte(); reply[7] = 1
                    val answer = reply + byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 2)
                    resolver.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            }
        }
        // Holds each packet the relay emits toward the app, already parsed. Each poll waits up to
        // 5 s, and the !! fails the test if nothing arrives.
        val out = LinkedBlockingQueue<PacketV34>()
        // Routes the relay's callbacks to the controller for blocking, traffic counts, threat
        // lookup and allow checks. It gives every flow uid 10123. Port-53 flows go to the local
        // resolver and all other flows go to the echo server.
        val platform = object : RelayPlatformV34 {
            override fun blocked(uid: Int, domain: String, threat: ThreatV34?) = controller.blocked(uid, domain, threat)
            override fun transferred(uid: Int, uploaded: Int, downloaded: Int) = controller.transferred(uid, uploaded, downloaded)
            override fun threat(domain: String) = controller.threats.find(domain)
            override fun owner(flow: FlowV34) = 10123
            override fun prepare(socket: Socket) {}
            override fun prepare(socket: DatagramSocket) {}
            override fun target(flow: FlowV34) = InetSocketAddress(loopback, if (flow.remotePort == 53) resolver.localPort else echo.localPort)
            override fun allowed(uid: Int) = controller.allowed(uid)
            override fun problem(message: String) {}
        }
        val relay = RelayV34(platform) { out.add(PacketsV34.parse(it)!!) }
        relay.start()
        // The finally block closes the relay and both sockets even when an assertion fails. This
        // makes the daemon threads' blocking calls throw, which their runCatching swallows.
        try {
            val app = InetAddress.getByName("10.73.34.1")
            // Flows are written from the site's side: tcp()/udp() send from remote (the app) to local.
            val web = FlowV34(4, 6, InetAddress.getByName("10.0.0.2"), app, 80, 40001)
            // Opens with a SYN at sequence 1000. The relay must reply SYN|ACK acknowledging 1001,
            // one past the app's initial sequence.
            relay.submit(PacketsV34.tcp(web, 1000, 0, PacketsV34.SYN, 65535))
            val synAck = out.poll(5, TimeUnit.SECONDS)!!
            assertEquals(PacketsV34.SYN or PacketsV34.ACK, synAck.flags)
            assertEquals(1001L, synAck.acknowledgment)
            // The sequence number the app acknowledges from now on, derived from the SYN-ACK's own
            // sequence.
            val server = PacketsV34.next(synAck.sequence)
            relay.submit(PacketsV34.tcp(web, 1001, server, PacketsV34.ACK, 65535))
            val request = "GET / HTTP/1.1\r\nHost: ok.example\r\n\r\n".toByteArray()
            // The data goes at sequence 1001 again, because the pure ACK before it carried no
            // bytes.
            relay.submit(PacketsV34.tcp(web, 1001, server, PacketsV34.PSH or PacketsV34.ACK, 65535, request))
            var echoed: PacketV34? = null
            // Skips packets without payload on the port-80 flow, such as bare ACKs, until the echo
            // arrives.
            while (echoed == null) echoed = out.poll(5, TimeUnit.SECONDS)!!.takeIf { it.flow.localPort == 80 && it.payload.isNotEmpty() }
            assertArrayEquals(request, echoed.payload)

            val dns = FlowV34(4, 17, InetAddress.getByName("192.0.2.53"), app, 53, 40002)
            relay.submit(PacketsV34.udp(dns, dnsQuery(0x1234, "ok.example")))
            var answer: PacketV34? = null
            while (answer == null) answer = out.poll(5, TimeUnit.SECONDS)!!.takeIf { it.flow.protocol == 17 }
            assertEquals(0x1234, PacketsV34.u16(answer.payload, 0))
            assertTrue("127.0.0.2" in DnsV34.namesInReply(answer.payload, null))

            // This name is a subdomain of an entry in the shipped list.
            relay.submit(PacketsV34.udp(dns, dnsQuery(0x4321, "www.malware.antivix.example")))
            var refusal: PacketV34? = null
            while (refusal == null) refusal = out.poll(5, TimeUnit.SECONDS)!!.takeIf { it.flow.protocol == 17 }
            assertEquals(0x4321, PacketsV34.u16(refusal.payload, 0))
            // The low four bits of header byte 3 are the DNS RCODE, and 3 means NXDOMAIN.
            assertEquals(3, refusal.payload[3].toInt() and 0x0f)
            // Events are read only after publish(). single() also shows that the allowed lookup
            // and the TCP flow recorded no event.
            controller.publish()
            val event = controller.state.value.events.single()
            assertEquals("www.malware.antivix.example", event.domain)
            // The matched entry is the parent domain, so list matching walks up from the queried
            // name.
            assertEquals("malware.antivix.example", event.listed)
            assertEquals(NetworkEventKindV48.MALWARE, event.kind)
        } finally {
            relay.close(); echo.close(); resolver.close()
        }
    }

    @Test
    fun forcedListUpdateFetchesFromLoopbackAndSwapsTheIndexIn() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // The two lists have different sizes, 1200 and 150, so each list's count shows which URL
        // fed it.
        server.createContext("/security") { exchange ->
            val body = (0 until 1200).joinToString("\n") { "site$it.fresh.example" }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/phishing") { exchange ->
            val body = (0 until 150).joinToString("\n") { "bait$it.fresh.example" }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Writes the list URLs where the controller reads them. commit() is synchronous, so
            // the URLs are stored before updateLists runs.
            context.getSharedPreferences("antivix_network_v34", Context.MODE_PRIVATE).edit()
                .putString("list_url_malware", "$base/security").putString("list_url_phishing", "$base/phishing").commit()
            // The name is unknown before the update, so finding it afterwards proves the new index
            // is in use.
            assertNull(controller.threats.find("site7.fresh.example"))
            // A network made under this test's shadow, so its openConnection is the loopback one.
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetwork.newInstance(77)
            // Clearing all networks leaves the new Wi-Fi network as the only one. refreshNetwork()
            // then makes the controller use it.
            shadowOf(cm).clearAllNetworks()
            shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadowOf(cm).setNetworkCapabilities(wifi, wifiCapabilities())
            controller.refreshNetwork()

            controller.updateLists(force = true)
            // Waits up to 20 s for the update to finish with the malware list at 1200 entries.
            waitFor(20_000) { controller.state.value.let { !it.updating && it.lists.any { l -> l.key == "malware" && l.count == 1200 } } }
            assertEquals("", controller.state.value.updateError)
            assertEquals(ThreatKindV34.MALWARE, controller.threats.find("site7.fresh.example")?.kind)
            assertEquals(ThreatKindV34.PHISHING, controller.threats.find("bait9.fresh.example")?.kind)
            assertNotNull(controller.state.value.lists.single { it.key == "phishing" && it.count == 150 })
        } finally {
            server.stop(0)
        }
    }
}
