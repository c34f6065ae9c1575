/*
 * Runs a VPN service that routes all device traffic through a local tunnel and hands each packet
 * to a RelayV34 engine, which reaches the outside through protected sockets on the underlying
 * network. onStartCommand turns start, stop, pause and resume intents into desired and paused
 * state kept in NetworkControllerV34, then either opens the tunnel on a coroutine or holds a
 * paused foreground notification until the pause ends. A generation counter ties each tunnel,
 * reader loop and reply writer to one launch, so releasing the tunnel stops all of them together.
 * The adapter object lets the relay ask the controller for policy and report traffic.
 */
package com.calteria.cyrven.security.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import androidx.core.app.NotificationCompat

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.Volatile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

class AntivixNetworkVpnV34 : VpnService() {
    /**
     * Each launch captures the value that incrementAndGet returns, and releaseTunnel bumps it
     * again, so any coroutine or reply callback holding an older value stops, closes what it built
     * or drops its writes. writeLock serialises publishing the tunnel, closing it and writing
     * replies to it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); private val generation = AtomicInteger(0); private val writeLock = Any()
    private lateinit var controller: NetworkControllerV34
    /**
     * Set when a start is accepted and cleared once the relay is running or the tunnel is
     * released; together with tunnel != null it keeps a second start from opening another tunnel.
     */
    @Volatile private var launching = false
    private var pauseJob: Job? = null

    @Volatile private var relay: RelayV34? = null
    @Volatile private var tunnel: ParcelFileDescriptor? = null

    /**
     * Both checks read false below Android Q, where the properties cannot be queried.
     */
    internal fun alwaysOnV48(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlwaysOn
    internal fun lockdownV48(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled




    /**
     * controller is lateinit, so this registration has to run before any onStartCommand call uses
     * it.
     */
    override fun onCreate() { super.onCreate(); controller = NetworkControllerV34.get(this); controller.service = this; controller.attach() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == STOP) {
            // While always-on is active, stop is refused and START_STICKY keeps the service alive.
            if (alwaysOnV48()) {
                controller.noteError("Sürekli korumayı Android VPN ayarlarından kapatın.")
                return START_STICKY
            }
            controller.setDesired(false)
            controller.clearPause()
            shutdown(); stopSelf(); return START_NOT_STICKY
        }
        if (action == PAUSE) {
            if (alwaysOnV48()) {
                controller.noteError("Sürekli koruma açıkken duraklatma kullanılamaz.")
                return START_STICKY
            }
            // With no tunnel and no launch under way there is nothing to pause; the return value
            // only reflects whether protection is still wanted.
            if (tunnel == null && !launching) return if (controller.desired()) START_STICKY else START_NOT_STICKY
            val minutes = intent?.getIntExtra("minutes", 5) ?: 5
            // Only 5, 15 or 60 minutes are accepted: a request for 30, or a missing extra, becomes
            // 5.
            controller.setPause(minutes.takeIf { it in setOf(5, 15, 60) } ?: 5)
            controller.setDesired(true); pauseProtection(); return START_STICKY
        }
        // An intent with no action, such as a system restart, falls through here and keeps the
        // stored desired and pause state unless always-on is active.
        if (action == START || action == RESUME || alwaysOnV48()) { controller.setDesired(true); controller.clearPause() }
        if (!controller.desired()) { stopSelf(); return START_NOT_STICKY }
        // A restart that arrives while pause time remains goes back into the paused state instead
        // of opening the tunnel.
        if (controller.remainingPause() > 0 && action != RESUME && action != START && !alwaysOnV48()) { pauseProtection(); return START_STICKY }
        pauseJob?.cancel(); pauseJob = null
        // Duplicate starts are ignored while a launch is running or a tunnel is open.
        if (launching || tunnel != null) return START_STICKY
        launching = true; controller.setStatus(GuardStatusV34.STARTING)
        // The service has to be in the foreground before the slow setup below; if that fails,
        // protection is marked unwanted and the service stops.
        try { foreground(false) } catch (e: Exception) { controller.setStatus(GuardStatusV34.ERROR, "Koruma hizmeti başlatılamadı. Yeniden deneyin."); controller.setDesired(false); stopSelf(); return START_NOT_STICKY }
        val version = generation.incrementAndGet()
        scope.launch {
            try {
                // Waits up to 90 seconds for the controller to settle: either an app error
                // appears, or apps have finished loading and the list is ready or an update has
                // failed. A timeout throws a non-IO exception and ends in the generic failure
                // message.
                withTimeout(90_000) { controller.state.first { it.appsError.isNotEmpty() || (!it.appsLoading && (it.listReady || it.updateError.isNotEmpty())) } }
                // A stop or pause during the wait has bumped the generation, so this launch quits
                // without touching status.
                if (generation.get() != version) return@launch
                // Reaching this line because an update failed is still an error unless the list is
                // ready.
                if (!controller.state.value.listReady || controller.state.value.appsLoading || controller.state.value.appsError.isNotEmpty()) throw IOException("Koruma verileri hazırlanamadı. Güncelleyip yeniden açın.")
                if (prepare(this@AntivixNetworkVpnV34) != null) throw IOException("Android VPN izni gerekli.")
                if (controller.needsLocalPermission()) throw IOException("Yerel ağ izni gerekli.")
                controller.refreshNetwork()
                // Single-host tunnel addresses and default routes for IPv4 and IPv6 send all
                // traffic into the tunnel; the DNS servers are the virtual resolver addresses that
                // target() redirects.
                val builder = Builder().setSession("Antivix Ağ Koruması").setMtu(1280).addAddress("10.73.34.1", 32).addAddress("fd73:34::1", 128).addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("192.0.2.53").addDnsServer("fd73:34::53")
                controller.network?.let { underlying -> builder.setUnderlyingNetworks(arrayOf(underlying)) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
                // establish() returns null when the tunnel cannot be created, which is turned into
                // an IOException here.
                val established = builder.establish() ?: throw IOException("VPN bağlantısı kurulamadı.")
                // If the launch was superseded while establishing, the new descriptor is closed
                // here so it is not left open.
                synchronized(writeLock) { if (generation.get() != version) { established.close(); return@launch }; tunnel = established }
                // Replies are written fragment by fragment; a blocked write is retried for up to one second.
                val engine = RelayV34(adapter()) { packet -> synchronized(writeLock) {
                    // Replies are written only while this launch still owns the tunnel; each piece
                    // returned by ReplyFragmentsV34.split is written separately.
                    if (generation.get() == version && tunnel === established) ReplyFragmentsV34.split(packet).forEach { fragment ->
                        var complete = false
                        // The one-second deadline is counted separately for each fragment, from
                        // its first attempt.
                        val patience = System.nanoTime() + 1_000_000_000L
                        while (!complete && generation.get() == version) {
                            try {
                                // A short write is not resumed; it raises IOException to the
                                // relay.
                                if (Os.write(established.fileDescriptor, fragment, 0, fragment.size) != fragment.size) throw IOException("TUN write was incomplete")
                                complete = true
                            } catch (err: ErrnoException) {
                                // Only EAGAIN and EINTR are retried; any other errno reaches the
                                // relay unchanged.
                                if (err.errno != OsConstants.EAGAIN && err.errno != OsConstants.EINTR) throw err
                                if (System.nanoTime() > patience) throw IOException("TUN write stalled")
                                val descriptor = StructPollfd().apply { this.fd = established.fileDescriptor; events = OsConstants.POLLOUT.toShort() }
                                // Waits up to 100 ms for room to write, then retries; if the
                                // generation changes meanwhile, the loop exits and the fragment is
                                // dropped.
                                Os.poll(arrayOf(descriptor), 100)
                            }
                        }
                    }
                } }
                // Ownership is checked again under the lock before the relay is published and
                // started, so a release that happened meanwhile closes this engine instead;
                // foreground(true) switches the notification to its running text.
                synchronized(writeLock) { if (generation.get() != version || tunnel !== established) { engine.close(); return@launch }; relay = engine; engine.start(); launching = false; controller.setStatus(GuardStatusV34.ON); foreground(true) }
                controller.updateLists()
                // The buffer is reused for every read, so each packet is copied to its exact
                // length before submit.
                val packet = ByteArray(65535)
                val poll = StructPollfd().apply { fd = established.fileDescriptor; events = OsConstants.POLLIN.toShort() }
                while (isActive && generation.get() == version) {
                    // The 500 ms timeout lets the loop recheck cancellation and generation at
                    // least twice a second even with no traffic; a result of 0 means the timeout
                    // expired.
                    val ready = Os.poll(arrayOf(poll), 500)
                    if (ready <= 0) continue
                    try {
                        // A read of zero or less counts as a closed tunnel, and its message
                        // contains "TUN", so the user sees the generic message.
                        val length = Os.read(established.fileDescriptor, packet, 0, packet.size); if (length <= 0) throw IOException("TUN closed")
                        engine.submit(packet.copyOf(length))
                    } catch (err: ErrnoException) {
                        if (err.errno != OsConstants.EAGAIN && err.errno != OsConstants.EINTR) throw err
                    }
                }
            } catch (err: Exception) {
                // Failures from a superseded launch are ignored, for example the failure caused
                // when releaseTunnel closes the descriptor under a running read.
                if (generation.get() != version) return@launch
                // An IOException whose message contains "TUN" maps to the generic message, other
                // IOExceptions show their own message (empty if null), and every other exception
                // gets the generic message.
                val reason = if (err is IOException) (if (err.message?.contains("TUN") == true) "Ağ koruması durdu. Yeniden açın." else err.message ?: "") else "Ağ koruması durdu. Yeniden açın."; controller.setDesired(false); shutdown(GuardStatusV34.ERROR, reason); stopSelf()
            }
        }
        return START_STICKY
    }


    /**
     * Closes the tunnel but keeps the service in the foreground with a paused notification, then
     * starts a timer that resumes protection.
     */
    private fun pauseProtection() {
        releaseTunnel(); controller.setStatus(GuardStatusV34.PAUSED)
        try { foreground(false, paused = true) } catch (e: Exception) {
            controller.setDesired(false); controller.clearPause(); shutdown(GuardStatusV34.ERROR, "Duraklatma sürdürülemedi. Korumayı yeniden açın."); stopSelf(); return
        }
        pauseJob?.cancel()
        // Sleeps in steps of at most one second, so 2500 ms remaining gives 1000, 1000 and 500 ms;
        // then, if protection is still wanted, a RESUME on the main thread reopens the tunnel.
        pauseJob = scope.launch { while (isActive && controller.remainingPause() > 0) delay(minOf(1_000L, controller.remainingPause()))
            if (isActive && controller.desired()) withContext(Dispatchers.Main) { onStartCommand(Intent(this@AntivixNetworkVpnV34, AntivixNetworkVpnV34::class.java).setAction(RESUME), 0, 0) } }
    }

    /**
     * Connects the relay to the controller's policy, threat and traffic records and to this
     * service's socket protection.
     */
    private fun adapter(): RelayPlatformV34 = object : RelayPlatformV34 {
        override fun online() = controller.network != null
        override fun owner(flow: FlowV34): Int {
            // Owner lookup needs Android Q; -1 is returned below it and whenever the lookup
            // throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
            return runCatching {
                controller.cm.getConnectionOwnerUid(flow.protocol, java.net.InetSocketAddress(flow.local, flow.localPort), java.net.InetSocketAddress(flow.remote, flow.remotePort))
            }.getOrDefault(-1)
        }
        override fun allowed(uid: Int) = controller.allowed(uid)
        override fun target(flow: FlowV34): InetSocketAddress {
            val network = controller.network ?: throw IOException("Bağlantı yok.")
            // DNS sent to the tunnel's virtual resolver goes to the underlying network's first DNS server.
            val useSystemDns = flow.remote.hostAddress == "192.0.2.53" || flow.remote == java.net.InetAddress.getByName("fd73:34::53")
            // Only port 53 traffic to the virtual resolver is redirected, to the network's first
            // DNS server or, when none is known, a fixed fallback address; all other traffic keeps
            // its original destination.
            val destination = if (useSystemDns && flow.remotePort == 53) controller.cm.getLinkProperties(network)?.dnsServers?.firstOrNull() ?: InetAddress.getByName("1.1.1.1") else flow.remote
            return InetSocketAddress(destination, flow.remotePort)
        }
        // protect() keeps the relay's own socket out of this tunnel, and binding pins it to the
        // current underlying network; either failure raises IOException.
        override fun prepare(socket: Socket) { if (!protect(socket)) throw IOException("VPN socket protection failed"); (controller.network ?: throw IOException("Bağlantı yok.")).bindSocket(socket) }
        override fun prepare(socket: DatagramSocket) { if (!protect(socket)) throw IOException("VPN socket protection failed"); (controller.network ?: throw IOException("Bağlantı yok.")).bindSocket(socket) }
        override fun threat(domain: String) = controller.threats.find(domain)
        override fun blockPlainHttp() = controller.plainHttpBlocked
        override fun exposedCredentials(uid: Int, domain: String, headers: Set<String>, stamp: String) = controller.movements.exposedCredentials(uid, domain, headers, stamp)
        override fun blockedHttp(uid: Int, domain: String) = controller.blockedHttp(uid, domain)
        override fun blocked(uid: Int, domain: String, threat: ThreatV34?) = controller.blocked(uid, domain, threat)
        override fun attribution(uid: Int) = controller.movements.attribution(uid)
        override fun connection(uid: Int, stamp: String) = controller.movements.connection(uid, controller.transport.name, stamp)
        override fun observedHost(uid: Int, domain: String, stamp: String) = controller.movements.host(uid, controller.transport.name, domain, stamp)

        override fun transferred(uid: Int, uploaded: Int, downloaded: Int, stamp: String) = controller.transferred(uid, uploaded, downloaded, stamp)
        override fun blocked(uid: Int, domain: String, threat: ThreatV34?, stamp: String) = controller.blocked(uid, domain, threat, stamp)
        override fun blockedHttp(uid: Int, domain: String, stamp: String) = controller.blockedHttp(uid, domain, stamp)
        override fun connection(uid: Int) = controller.movements.connection(uid, controller.transport.name)
        override fun observedHost(uid: Int, domain: String) = controller.movements.host(uid, controller.transport.name, domain)
        override fun transferred(uid: Int, uploaded: Int, downloaded: Int) = controller.transferred(uid, uploaded, downloaded)
        // A fatal error reported by the relay stops protection the same way a failed launch does.
        override fun problem(message: String) { controller.setDesired(false); shutdown(GuardStatusV34.ERROR, message); stopSelf() }
    }

    /**
     * Only acts while a tunnel is open; a failure to set the new network is ignored, and the relay
     * is told to reconnect either way.
     */
    internal fun underlyingChanged(network: Network?) { if (tunnel != null) { runCatching { setUnderlyingNetworks(network?.let { arrayOf(it) }) }; relay?.reconnect() } }
    internal fun policyChanged() { relay?.reviewPolicy() }

    private fun foreground(active: Boolean, paused: Boolean = false) {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Ağ koruması", NotificationManager.IMPORTANCE_LOW))
        // In the paused state the button resumes, otherwise it stops; the fixed request code with
        // FLAG_UPDATE_CURRENT replaces the earlier intent.
        val stop = PendingIntent.getService(this, 3401, Intent(this, AntivixNetworkVpnV34::class.java).setAction(if (paused) RESUME else STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let { PendingIntent.getActivity(this, 3402, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val builder = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("ANTIVIX · Ağ koruması").setContentText(if (paused) "Koruma duraklatıldı. Süre dolunca yeniden başlatılacak." else if (active) "Uygulama kuralları ve adres koruması çalışıyor." else "Ağ koruması hazırlanıyor.").setOngoing(true).setContentIntent(open)
        // No button is shown under always-on, because stop and pause are refused there.
        if (!alwaysOnV48()) builder.addAction(0, if (paused) "Devam et" else "Kapat", stop)
        val notification = builder.build()
        if (Build.VERSION.SDK_INT >= 34) startForeground(3401, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) else startForeground(3401, notification)
    }

    /**
     * The generation is bumped first so the reader loop and reply writer stop; the tunnel is
     * closed under writeLock so no reply write runs on a descriptor being closed.
     */
    private fun releaseTunnel() { generation.incrementAndGet(); launching = false; val engine = relay; relay = null; engine?.close(); synchronized(writeLock) { runCatching { tunnel?.close() }; tunnel = null } }
    /**
     * Also cancels the pause timer, records the status, flushes the controller and removes the
     * notification; callers call stopSelf themselves.
     */
    private fun shutdown(value: GuardStatusV34 = GuardStatusV34.OFF, message: String = "") { pauseJob?.cancel(); pauseJob = null; releaseTunnel(); controller.setStatus(value, message); controller.flush(); stopForeground(STOP_FOREGROUND_REMOVE) }
    /**
     * Clearing desired and the pause keeps a later sticky restart from reopening the tunnel.
     */
    override fun onRevoke() { controller.setDesired(false); controller.clearPause(); shutdown(GuardStatusV34.OFF, "Ağ koruması Android tarafından durduruldu."); stopSelf(); super.onRevoke() }
    /**
     * Status is overwritten only if it still shows a live state, with a message only when
     * protection was still wanted; the controller's service reference is cleared only if it points
     * to this instance.
     */
    override fun onDestroy() { releaseTunnel(); scope.cancel(); if (controller.state.value.status in setOf(GuardStatusV34.ON, GuardStatusV34.STARTING, GuardStatusV34.PAUSED)) controller.setStatus(GuardStatusV34.OFF, if (controller.desired()) "Koruma hizmeti durdu. Yeniden başlatmayı deneyin." else ""); controller.flush(); stopForeground(STOP_FOREGROUND_REMOVE); if (controller.service === this) controller.service = null; controller.detach(); super.onDestroy() }


    companion object { const val START = "com.calteria.cyrven.network.v34.START"; const val STOP = "com.calteria.cyrven.network.v34.STOP"; const val RESUME = "com.calteria.cyrven.network.v48.RESUME"; const val PAUSE = "com.calteria.cyrven.network.v48.PAUSE"; const val CHANNEL = "antivix_network_v34" }
}
