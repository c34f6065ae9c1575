/*
 * Terminates raw IP packets from a local client inside the process and relays their TCP and UDP
 * flows through real sockets, checking each flow against platform policy and threat lookups.
 * Callers hand packets to `submit` from any thread. A single worker thread owns the selector, the
 * session map and the refusal map, so those are never locked. On each pass the worker reassembles
 * and parses queued packets, services ready sockets, runs timers, and writes reply packets back
 * through `output`. DNS over UDP and TCP and the first bytes of other TCP streams are inspected,
 * and blocked names get negative answers or resets.
 */
package com.calteria.cyrven.security.network

import java.io.ByteArrayOutputStream
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Must be `start`ed once before it does any work; `close` stops the worker, and the worker tears
 * down every session and the selector on its way out.
 */
internal class RelayV34(
    private val platform: RelayPlatformV34,
    private val output: (ByteArray) -> Unit,
) : AutoCloseable {
    private val selector = Selector.open()
    /**
     * Holds packets between caller threads and the worker; `offer` silently drops packets once
     * 4096 are waiting.
     */
    private val input = ArrayBlockingQueue<ByteArray>(4096)
    private val running = AtomicBoolean(true)
    private val resetRequested = AtomicBoolean(false)
    private val policyReviewRequested = AtomicBoolean(false)
    private val fragments = FragmentsV34()
    /**
     * Keyed by flow and touched only on the worker thread; each session removes itself here when
     * it aborts.
     */
    private val sessions = linkedMapOf<FlowV34, Session>()
    /**
     * Maps a refused flow to the time it was first recorded, so the same flow is reported to the
     * platform only once per 30-second window.
     */
    private val refused = linkedMapOf<FlowV34, Long>()
    private val worker = Thread(::loop, "Antivix-network-relay")
    /**
     * Read and written under the monitor in `start`; `close` reads it to decide who closes the
     * selector.
     */
    private var started = false

    @Synchronized
    fun start() {
        if (!started) {
            started = true
            worker.start()
        }
    }

    /**
     * After `close` the packet is ignored; otherwise the selector is woken so a 50 ms select does
     * not delay the new packet.
     */
    fun submit(packet: ByteArray) {
        if (running.get()) {
            input.offer(packet)
            selector.wakeup()
        }
    }

    /**
     * Only sets a flag; the worker aborts every session with resets on its next pass, so the
     * client reconnects through fresh sessions.
     */
    fun reconnect() {
        resetRequested.set(true)
        selector.wakeup()
    }

    fun reviewPolicy() {
        policyReviewRequested.set(true)
        selector.wakeup()
    }

    /**
     * When the worker runs, its `finally` block closes the selector. When it was never started,
     * nothing else would, so `close` does it here. The join is skipped when `close` runs on the
     * worker itself, which would otherwise wait on itself.
     */
    override fun close() {
        running.set(false)
        selector.wakeup()
        if (started && Thread.currentThread() != worker) worker.join(2_000)
        if (!started) selector.close()
    }

    /**
     * Monotonic milliseconds, used for every idle, retransmit and refusal timer.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000

    private fun emit(packet: ByteArray) = output(packet)

    /**
     * Runs until `running` is cleared. Any exception that escapes a per-session handler ends the
     * loop and is reported to the platform unless shutdown was requested.
     */
    private fun loop() {
        try {
            while (running.get()) {
                if (resetRequested.getAndSet(false)) {
                    // Iterates over a copy because `abort` removes the session from `sessions`.
                    sessions.values.toList().forEach { it.abort(reset = true) }
                    refused.clear()
                }
                if (policyReviewRequested.getAndSet(false)) {
                    sessions.values.toList().forEach { it.reviewPolicy() }
                    refused.clear()
                }
                // Handle at most 512 queued packets before servicing the sockets.
                for (i in 0 until 512) {
                    val raw = input.poll() ?: break
                    // A null from reassembly or parsing drops the packet. A failure while handling
                    // a parsed packet aborts that flow's session with a reset if it has one.
                    fragments.accept(raw, now())?.let(PacketsV34::parse)?.let { packet ->
                        try { accept(packet) } catch (_: Exception) { sessions[packet.flow]?.abort(true) }
                    }
                }
                // Waits only 1 ms while packets remain queued beyond the 512 handled this pass, so
                // the queue keeps draining quickly.
                selector.select(if (input.isEmpty()) 50L else 1L)
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    keys.remove()
                    (key.attachment() as? Session)?.let {
                        // Keys cancelled by an earlier abort in this same pass are skipped. A
                        // socket error aborts only that session.
                        if (key.isValid) try { it.ready(key) } catch (_: Exception) { it.abort(true) }
                    }
                }
                val current = now()
                sessions.values.toList().forEach { session ->
                    try {
                        session.tick(current)
                    } catch (_: Exception) {
                        session.abort(true)
                    }
                }
                // Refusals older than 30 s are forgotten, so a flow blocked again after that is
                // reported again.
                refused.entries.removeAll { current - it.value > 30_000L }
            }
        } catch (_: Exception) {
            if (running.get()) platform.problem("Ağ koruması durdu. Yeniden açın.")
        } finally {
            // Closes every remaining socket without sending resets to the client.
            sessions.values.toList().forEach { it.abort(false) }
            selector.close()
        }
    }

    /**
     * Routes packets of known flows to their session. For a new flow it checks, in order: TCP must
     * open with SYN, the platform must be online, the owning uid must be allowed, the remote
     * address must not be a known threat, and fewer than 1,024 sessions may exist.
     */
    private fun accept(p: PacketV34) {
        sessions[p.flow]?.let {
            it.packet(p)
            return
        }
        // A TCP flow without a session must start with SYN (2); anything else is reset unless it is RST (4).
        if (p.flow.protocol == 6 && !p.has(2)) {
            if (!p.has(4)) emit(PacketsV34.reset(p))
            return
        }
        // Taken before the online check so that a denial can be attributed to the owning app.
        val owner = platform.owner(p.flow)
        if (!platform.online()) {
            if (p.flow.protocol == 6) emit(PacketsV34.reset(p))
            return
        }
        if (!platform.allowed(owner)) {
            denied(p, owner, "", null)
            return
        }
        platform.threat(p.flow.remote.hostAddress.orEmpty())?.let {
            denied(p, owner, it.domain, it)
            return
        }
        if (sessions.size >= 1_024) {
            if (p.flow.protocol == 6) emit(PacketsV34.reset(p))
            return
        }
        try {
            // A `Tcp` session replies to the SYN carried in `p` from its own constructor. A `Udp`
            // session needs the datagram forwarded explicitly on the next lines.
            val session = if (p.flow.protocol == 6) Tcp(p, owner) else Udp(p.flow, owner)
            sessions[p.flow] = session
            session.noteConnection()
            if (session is Udp) session.packet(p)
        } catch (_: Exception) {
            if (p.flow.protocol == 6) emit(PacketsV34.reset(p))
        }
    }

    /**
     * Reports a blocked flow once per refusal window, but answers every packet: TCP non-RST
     * packets get a reset, and DNS queries to port 53 get a negative reply so the resolver stops
     * waiting.
     */
    private fun denied(p: PacketV34, uid: Int, domain: String, threat: ThreatV34?) {
        if (!refused.containsKey(p.flow)) {
            rememberRefusal(p.flow)
            platform.blocked(uid, domain, threat)
        }
        if (p.flow.protocol == 6 && !p.has(4)) emit(PacketsV34.reset(p))
        if (p.flow.protocol == 17 && p.flow.remotePort == 53) DnsV34.negative(p.payload)?.let { emit(PacketsV34.udp(p.flow, it)) }
    }

    private fun rememberRefusal(flow: FlowV34) {
        // Once 2,048 flows are recorded, the oldest inserted flow is evicted before a new one is
        // added. Re-refusing a known flow refreshes its time but keeps its place in order.
        if (refused.size >= 2_048 && !refused.containsKey(flow)) refused.remove(refused.keys.first())
        refused[flow] = now()
    }

    /**
     * One segment sent to the client and not yet acknowledged. `at` and `attempts` drive the
     * retransmit timer. A SYN+ACK (18) with no data has length 1, and a PSH+ACK (24) carrying 100
     * bytes has length 100.
     */
    private data class Sent(val sequence: Long, val flags: Int, val data: ByteArray, var at: Long, var attempts: Int = 0) {
        // SYN (2) and FIN (1) each take one sequence number.
        val length get() = data.size + (if (flags and 2 != 0) 1 else 0) + (if (flags and 1 != 0) 1 else 0)
    }

    /**
     * Shared policy state for one flow. `permit` is called on every packet, readiness event and
     * tick, so a rule change takes effect on the next activity even without a review.
     */
    private abstract inner class Session(val flow: FlowV34, var uid: Int) {
        var closed = false
        private var connectionNoted = false
        private var stamp = ""
        var last = now()
        var plainHttp = false
        var observedDomain = ""

        /**
         * Reports the connection at most once, and only after a uid is known. The stamp captured
         * here is attached to every later report.
         */
        fun noteConnection() {
            if (uid >= 0 && !connectionNoted) {
                connectionNoted = true
                stamp = platform.attribution(uid)
                platform.connection(uid, stamp)
            }
        }

        fun identityStamp(): String = stamp

        abstract fun packet(p: PacketV34)
        abstract fun ready(key: SelectionKey)
        abstract fun tick(time: Long)
        abstract fun abort(reset: Boolean)

        /**
         * Re-applies the current threat and plain-HTTP rules to what this flow has already
         * revealed, resetting it if it is now blocked.
         */
        fun reviewPolicy() {
            if (closed || !permit()) return
            (if (observedDomain.isNotEmpty()) platform.threat(observedDomain) else null)?.let {
                mark(observedDomain, it)
                abort(reset = true)
                return
            }
            if (plainHttp && platform.blockPlainHttp()) {
                platform.blockedHttp(uid, observedDomain.ifBlank { flow.remote.hostAddress.orEmpty() }, identityStamp())
                rememberRefusal(flow)
                abort(reset = true)
            }
        }

        /**
         * Aborts with a reset when offline or disallowed. It resolves the owner lazily when it was
         * unknown at creation, and reports the block only if the flow is not already in the
         * refusal map.
         */
        fun permit(): Boolean {
            if (!platform.online()) { abort(true); return false }
            if (uid < 0) uid = platform.owner(flow)
            noteConnection()
            if (platform.allowed(uid)) return true
            if (!refused.containsKey(flow)) {
                rememberRefusal(flow)
                platform.blocked(uid, "", null, identityStamp())
            }
            abort(true)
            return false
        }

        /**
         * Records the flow as refused; the caller decides whether to abort or to substitute a
         * negative DNS answer.
         */
        fun mark(domain: String, threat: ThreatV34) {
            platform.blocked(uid, domain, threat, identityStamp())
            rememberRefusal(flow)
        }
    }

    /**
     * Relays datagrams over one connected `DatagramChannel`. For port 53 it tracks queries by DNS
     * id so that replies are checked and only answers to known queries reach the client.
     */
    private inner class Udp(flow: FlowV34, uid: Int) : Session(flow, uid) {
        private val channel = DatagramChannel.open()
        private val key: SelectionKey
        private val outgoing = ArrayDeque<ByteArray>()
        private val requests = linkedMapOf<Int, ByteArray>()

        init {
            try {
                val socket = channel.socket()
                platform.prepare(socket)
                channel.configureBlocking(false)
                channel.connect(platform.target(flow) as SocketAddress)
                key = channel.register(selector, SelectionKey.OP_READ, this)
            } catch (error: Exception) {
                channel.close()
                throw error
            }
        }

        /**
         * A DNS query whose domain is a threat is answered locally with a negative reply and is
         * never sent upstream. Datagrams that cannot be parsed as a question are dropped.
         */
        override fun packet(p: PacketV34) {
            if (closed || !permit()) return
            last = now()
            if (flow.remotePort == 53) {
                val query = DnsV34.question(p.payload) ?: return
                platform.threat(query.domain)?.let {
                    mark(query.domain, it)
                    DnsV34.negative(p.payload)?.let { reply -> emit(PacketsV34.udp(flow, reply)) }
                    return
                }
                // At most 256 outstanding queries are remembered; the oldest is forgotten first,
                // and its late reply is then dropped.
                if (requests.size >= 256) requests.remove(requests.keys.first())
                platform.observedHost(uid, query.domain, identityStamp())
                requests[query.id] = p.payload
            }
            // Beyond 64 queued datagrams, new ones are dropped as UDP allows rather than buffered
            // without bound.
            if (outgoing.size < 64) outgoing.add(p.payload)
            write()
        }

        private fun write() {
            while (outgoing.isNotEmpty()) {
                val data = outgoing.first
                val written = channel.write(ByteBuffer.wrap(data))
                // A non-blocking datagram write sends the whole datagram or nothing, so 0 means
                // the socket is full and the rest waits for OP_WRITE.
                if (written == 0 && data.isNotEmpty()) break
                outgoing.removeFirst()
                platform.transferred(uid, written, 0, identityStamp())
            }
            // OP_WRITE is requested only while a backlog remains, so an idle socket does not keep
            // waking the selector.
            if (key.isValid) key.interestOps(SelectionKey.OP_READ or if (outgoing.isNotEmpty()) SelectionKey.OP_WRITE else 0)
        }

        override fun ready(key: SelectionKey) {
            if (!permit()) return
            if (key.isWritable) write()
            if (key.isReadable) {
                // 65,507 is the largest UDP payload over IPv4, so no reply is truncated. At most
                // 32 datagrams are read per wakeup, and the plain `return` leaves `ready` once the
                // socket is empty.
                val buffer = ByteBuffer.allocate(65_507)
                repeat(32) {
                    buffer.clear()
                    if (channel.receive(buffer) == null) return
                    last = now()
                    val position = buffer.position()
                    var data = buffer.array().copyOf(position)
                    if (flow.remotePort == 53) {
                        // Replies shorter than a 12-byte DNS header, or whose id matches no stored
                        // query, are skipped with `return@repeat`, which moves on to the next
                        // datagram.
                        if (data.size < 12) return@repeat
                        val query = requests.remove(PacketsV34.u16(data, 0)) ?: return@repeat
                        val reply = DnsV34.question(query)
                        val threat = DnsV34.namesInReply(data, reply?.domain).firstNotNullOfOrNull(platform::threat)
                        if (threat != null) {
                            mark(threat.domain, threat)
                            // A reply naming a threat is replaced by a negative answer built from
                            // the stored query. Byte counts still report the size actually
                            // received.
                            data = DnsV34.negative(query) ?: return@repeat
                        }
                    }
                    emit(PacketsV34.udp(flow, data))
                    platform.transferred(uid, 0, position, identityStamp())
                }
            }
        }

        /**
         * Ends quietly with no reset, which UDP has none of, after 60 s without traffic or when
         * the policy no longer permits the flow.
         */
        override fun tick(time: Long) { if (!closed && (!permit() || time - last > 60_000)) abort(false) }
        override fun abort(reset: Boolean) {
            if (closed) return
            closed = true
            key.cancel()
            channel.close()
            sessions.remove(flow)
        }
    }

    /**
     * Plays the server side of a TCP connection toward the client while a real `SocketChannel`
     * talks to the destination. The SYN+ACK is sent only once the upstream connect succeeds.
     * `nextClient`/`nextServer` track the next expected and next sent sequence numbers, and
     * `pending` holds unacknowledged segments in sequence order.
     */
    private inner class Tcp(private val initial: PacketV34, uid: Int) : Session(initial.flow, uid) {
        private val channel = SocketChannel.open()
        private val key: SelectionKey
        private val uploads = ArrayDeque<ByteBuffer>()
        private var bufferedUpload = 0
        private val downloads = ArrayDeque<ByteBuffer>()
        private var bufferedDownload = 0
        private val reordered = linkedMapOf<Long, PacketV34>()
        private val pending = ArrayDeque<Sent>()
        /**
         * The client's SYN takes one sequence number, so the first data byte expected is the
         * initial sequence plus one.
         */
        private var nextClient = PacketsV34.next(initial.sequence)
        /**
         * Random initial sequence number in the 32-bit range; `lastAck` starts equal to it,
         * meaning nothing is in flight yet.
         */
        private var nextServer = Random.nextLong(1L shl 32)
        private var lastAck = nextServer
        private var window = initial.window
        private var mss = initial.mss
        private var established = false
        private var connected = false
        private var remoteFinished = false
        private var clientFinished = false
        private var finSent = false
        private var outputClosed = false
        private var duplicateAcks = 0
        private var lastProbe = now()
        private var lastZeroProbe = now()
        private var inspection = ByteArrayOutputStream()
        /**
         * Non-DNS streams buffer their first bytes in `inspection` until the host probe decides.
         * Port 53 streams are parsed as length-prefixed DNS instead.
         */
        private var probing = flow.remotePort != 53
        private var dnsUp = ByteArray(0)
        private var dnsDown = ByteArray(0)
        private val dnsRequests = linkedMapOf<Int, ByteArray>()

        init {
            try {
                val socket = channel.socket()
                platform.prepare(socket)
                channel.socket().tcpNoDelay = true
                channel.configureBlocking(false)
                connected = channel.connect(platform.target(flow) as SocketAddress)
                // A connect that finishes at once sends the SYN+ACK immediately. Otherwise
                // OP_CONNECT waits and `ready` sends it later.
                key = channel.register(selector, if (connected) 0 else SelectionKey.OP_CONNECT, this)
                if (connected) synAck()
            } catch (error: Exception) {
                channel.close()
                throw error
            }
        }

        /**
         * Receive window advertised to the client: 65,535 minus everything accepted but not yet
         * written upstream. For example, 20,000 buffered uploads and 5,000 inspected bytes leave
         * 40,535.
         */
        private fun available(): Int = (65_535 - bufferedUpload - inspection.size() - dnsUp.size).coerceIn(0, 65_535)

        private fun ack() {
            // Flag 16 = ACK.
            emit(PacketsV34.tcp(flow, nextServer, nextClient, 16, available()))
        }

        /**
         * Each sent segment is queued in `pending` before `nextServer` advances by its length, so
         * retransmits reuse the original sequence number.
         */
        private fun send(flags: Int, data: ByteArray = ByteArray(0)) {
            val item = Sent(nextServer, flags, data, now())
            pending.add(item)
            emit(PacketsV34.tcp(flow, nextServer, nextClient, flags, available(), data))
            nextServer = PacketsV34.next(nextServer, item.length)
        }

        private fun synAck() {
            // Flags 18 = SYN + ACK.
            if (pending.isEmpty()) send(18)
        }

        override fun packet(p: PacketV34) {
            if (closed || !permit()) return
            last = now()
            window = p.window
            // Flags: 1 = FIN, 2 = SYN, 4 = RST, 16 = ACK.
            if (p.has(4)) { abort(false); return }
            if (p.has(2)) {
                // A retransmitted SYN with the original sequence re-sends the first pending
                // segment, the SYN+ACK, unchanged. A SYN with any other sequence resets the flow.
                if (p.sequence != initial.sequence) { abort(true); return }
                pending.firstOrNull()?.let { emit(PacketsV34.tcp(flow, it.sequence, nextClient, it.flags, available(), it.data)) }
                return
            }
            if (!p.has(16)) return
            val advance = PacketsV34.delta(p.acknowledgment, lastAck)
            // Ignores ACKs that go backwards or acknowledge bytes never sent; all comparisons go
            // through `delta` so sequence wraparound is handled.
            if (advance < 0 || PacketsV34.delta(p.acknowledgment, nextServer) > 0) return
            if (!established) {
                // The handshake completes only when the upstream socket is connected and the
                // client acknowledges exactly the SYN+ACK.
                if (!connected || p.acknowledgment != nextServer) return
                established = true
            }
            if (advance > 0) {
                lastAck = p.acknowledgment
                duplicateAcks = 0
                // Drops every segment whose end the new ACK covers. A partly acknowledged data
                // segment is then trimmed. For example, a segment at 1,000 of length 500 and an
                // ACK of 1,200 leave a segment at 1,200 with the last 300 bytes.
                while (pending.isNotEmpty() && PacketsV34.delta(lastAck, PacketsV34.next(pending.first.sequence, pending.first.length)) >= 0) pending.removeFirst()
                pending.firstOrNull()?.let { item ->
                    val offset = PacketsV34.delta(lastAck, item.sequence)
                    if (offset > 0 && offset < item.length && item.data.isNotEmpty()) {
                        pending.removeFirst()
                        pending.addFirst(Sent(lastAck, item.flags, item.data.copyOfRange(offset, item.data.size), now()))
                    }
                }
            } else if (p.payload.isEmpty() && !p.has(1)) {
                // Only pure duplicate ACKs count; the third one triggers an immediate resend of
                // the oldest unacknowledged segment.
                duplicateAcks++
                if (duplicateAcks == 3) pending.firstOrNull()?.let { retransmit(it) }
            }
            if (p.payload.isNotEmpty() || p.has(1)) receive(p)
            pumpDownload()
            interests()
            finishIfDone()
        }

        /**
         * Accepts client data strictly in order. Early segments are parked in `reordered`,
         * duplicates are trimmed, and every outcome ends in an ACK that tells the client where to
         * resume.
         */
        private fun receive(p: PacketV34) {
            if (clientFinished) { ack(); return }
            val offset = PacketsV34.delta(p.sequence, nextClient)
            if (offset < -65_535) { ack(); return }
            if (offset > 0) {
                // Out-of-order data is kept only if it starts within 65,535 bytes, keeps the
                // parked total at or under 65,535, and fewer than 64 segments are parked.
                // Otherwise it is dropped and the client resends it.
                if (offset < 65_535 && reordered.values.sumOf { it.payload.size } + p.payload.size <= 65_535 && reordered.size < 64) reordered.putIfAbsent(p.sequence, p)
                ack()
                return
            }
            // `skip` counts bytes already received at the front of the segment. For example, a
            // segment starting 100 before `nextClient` with 300 bytes yields 200 fresh bytes. A
            // segment lying wholly in the past is just acknowledged.
            val skip = -offset
            if (skip <= p.payload.size) {
                val fresh = p.payload.copyOfRange(skip, p.payload.size)
                // Data that would overflow the advertised window is refused as a whole, leaving
                // `nextClient` unchanged.
                if (fresh.size > available()) { ack(); return }
                nextClient = PacketsV34.next(nextClient, fresh.size)
                if (fresh.isNotEmpty() && !inspect(fresh)) return
                // The FIN is accepted only when every byte before it has been taken. Ending while
                // an inspection or DNS message is still incomplete resets the flow, because that
                // partial data can never be forwarded.
                if (p.has(1) && nextClient == PacketsV34.next(p.sequence, p.payload.size)) {
                    nextClient = PacketsV34.next(nextClient)
                    clientFinished = true
                    if ((probing && inspection.size() > 0) || dnsUp.isNotEmpty()) { abort(true); return }
                }
            }
            ack()
            while (reordered.isNotEmpty()) {
                // Replays parked segments that have now become in order. It stops if replaying one
                // aborts the session.
                val next = reordered.entries.firstOrNull { PacketsV34.delta(it.key, nextClient) <= 0 } ?: break
                reordered.remove(next.key)
                receive(next.value)
                if (closed) return
            }
            write()
            interests()
        }

        private fun queueUpload(bytes: ByteArray) {
            if (bytes.isNotEmpty()) { uploads.add(ByteBuffer.wrap(bytes)); bufferedUpload += bytes.size }
        }

        /**
         * Returns false when the bytes caused an abort, which tells `receive` to stop. Otherwise
         * the bytes end up queued for upstream, either now or after inspection.
         */
        private fun inspect(bytes: ByteArray): Boolean {
            if (flow.remotePort == 53) {
                dnsUp += bytes
                while (dnsUp.size >= 2) {
                    val size = PacketsV34.u16(dnsUp, 0)
                    // A TCP DNS message shorter than a 12-byte header cannot be valid, so the
                    // stream is reset rather than resynchronised.
                    if (size < 12) { abort(true); return false }
                    if (dnsUp.size < 2 + size) break
                    val query = dnsUp.copyOfRange(2, 2 + size)
                    dnsUp = dnsUp.copyOfRange(2 + size, dnsUp.size)
                    val question = DnsV34.question(query) ?: run { abort(true); return false }
                    val threat = platform.threat(question.domain)
                    if (threat != null) {
                        mark(question.domain, threat)
                        // A blocked query is answered locally with a framed negative reply and
                        // never sent upstream. Parsing continues with any further messages in the
                        // buffer.
                        DnsV34.negative(query)?.let { answer -> queueDownload(frame(answer)) }
                        continue
                    }
                    if (dnsRequests.size >= 256) dnsRequests.remove(dnsRequests.keys.first())
                    platform.observedHost(uid, question.domain, identityStamp())
                    dnsRequests[question.id] = query
                    queueUpload(frame(query))
                }
                return true
            }
            if (!probing) { queueUpload(bytes); return true }
            inspection.write(bytes)
            lastProbe = now()
            val head = inspection.toByteArray()
            // While the probe needs more bytes, data is held back, up to 65,535 bytes. Past that
            // limit, or once any result arrives, the buffered bytes are released upstream without
            // further inspection.
            when (val result = HostsV34.probe(head, platform.blockPlainHttp())) {
                is HostProbeV34.NeedMore -> if (inspection.size() < 65_535) return true
                is HostProbeV34.Host -> {
                    observedDomain = result.name
                    platform.observedHost(uid, result.name, identityStamp())
                    platform.threat(result.name)?.let { mark(result.name, it); abort(true); return false }
                }
                is HostProbeV34.Http -> {
                    observedDomain = result.name
                    plainHttp = !result.tunnel
                    if (result.name.isNotBlank()) platform.observedHost(uid, result.name, identityStamp())
                    platform.threat(result.name)?.let { mark(result.name, it); abort(true); return false }
                    if (plainHttp && platform.blockPlainHttp()) {
                        platform.blockedHttp(uid, result.name.ifBlank { flow.remote.hostAddress.orEmpty() }, identityStamp())
                        rememberRefusal(flow)
                        abort(true)
                        return false
                    }
                    if (result.credentialHeaders.isNotEmpty()) platform.exposedCredentials(uid, result.name.ifBlank { flow.remote.hostAddress.orEmpty() }, result.credentialHeaders, identityStamp())
                }
                is HostProbeV34.Hidden -> Unit
            }
            // From here on the stream is a plain pipe; later bytes skip inspection entirely.
            probing = false
            queueUpload(inspection.toByteArray())
            inspection.reset()
            return true
        }

        /**
         * DNS over TCP prefixes each message with a two-byte big-endian length; a 300-byte message
         * becomes 0x01 0x2C followed by the message.
         */
        private fun frame(data: ByteArray): ByteArray = byteArrayOf((data.size ushr 8).toByte(), data.size.toByte()) + data

        private fun queueDownload(data: ByteArray) {
            if (data.isNotEmpty()) { downloads.add(ByteBuffer.wrap(data)); bufferedDownload += data.size }
            pumpDownload()
        }

        /**
         * Server bytes go straight to the client queue, except on port 53, where complete framed
         * answers are matched to stored queries by id. Unmatched answers are dropped, and answers
         * naming a threat are replaced by negative ones.
         */
        private fun incoming(bytes: ByteArray) {
            if (flow.remotePort != 53) { queueDownload(bytes); return }
            dnsDown += bytes
            while (dnsDown.size >= 2) {
                val size = PacketsV34.u16(dnsDown, 0)
                if (size < 12) { abort(true); return }
                if (dnsDown.size < 2 + size) break
                var answer = dnsDown.copyOfRange(2, 2 + size)
                dnsDown = dnsDown.copyOfRange(2 + size, dnsDown.size)
                val query = dnsRequests.remove(PacketsV34.u16(answer, 0)) ?: continue
                val question = DnsV34.question(query)
                val threat = DnsV34.namesInReply(answer, question?.domain).firstNotNullOfOrNull(platform::threat)
                if (threat != null) {
                    mark(threat.domain, threat)
                    answer = DnsV34.negative(query) ?: continue
                }
                queueDownload(frame(answer))
            }
        }

        /**
         * Bytes sent to the client and not yet acknowledged; never negative.
         */
        private fun flight(): Int = PacketsV34.delta(nextServer, lastAck).coerceAtLeast(0)

        private fun pumpDownload() {
            if (!established || closed) return
            // Sends no more than the client's window allows beyond what is in flight, cut into
            // MSS-sized segments. For example, a window of 8,000, 3,000 in flight and an MSS of
            // 1,460 give segments of 1,460, 1,460, 1,460 and 620.
            var capacity = window - flight()
            while (capacity > 0 && downloads.isNotEmpty()) {
                val buffer = downloads.first
                val count = minOf(capacity, mss, buffer.remaining())
                val data = ByteArray(count)
                buffer.get(data)
                bufferedDownload -= count
                if (!buffer.hasRemaining()) downloads.removeFirst()
                // Flags 24 = PSH + ACK.
                send(24, data)
                capacity -= count
            }
            // The FIN goes out only after the upstream reached end of stream and every queued byte
            // has been sent, and it is sent once.
            if (remoteFinished && downloads.isEmpty() && !finSent && capacity > 0) {
                finSent = true
                // Flags 17 = FIN + ACK.
                send(17)
            }
        }

        /**
         * Writes as much as the upstream socket accepts. After the client's FIN, once all held
         * bytes are flushed, it half-closes the upstream output.
         */
        private fun write() {
            if (!connected || !established || closed) return
            val before = available()
            while (uploads.isNotEmpty()) {
                val buffer = uploads.first
                val written = channel.write(buffer)
                bufferedUpload -= written
                if (written > 0) platform.transferred(uid, written, 0, identityStamp())
                if (buffer.hasRemaining()) break
                uploads.removeFirst()
            }
            if (clientFinished && uploads.isEmpty() && inspection.size() == 0 && dnsUp.isEmpty() && !outputClosed) {
                channel.shutdownOutput()
                outputClosed = true
            }
            // When the freed buffer space grew the advertised window, an ACK is sent as a window
            // update so a client stalled on a full window resumes.
            if (available() > before && established) ack()
        }

        private fun interests() {
            if (closed || !key.isValid) return
            var value = 0
            if (!connected) value = SelectionKey.OP_CONNECT
            else if (established) {
                // Upstream reads pause while about 48 KiB is buffered or in flight toward the
                // client, so a slow client throttles the server through TCP flow control.
                if (!remoteFinished && bufferedDownload + flight() + dnsDown.size < 48 * 1024) value = value or SelectionKey.OP_READ
                if (uploads.isNotEmpty()) value = value or SelectionKey.OP_WRITE
            }
            key.interestOps(value)
        }

        override fun ready(key: SelectionKey) {
            if (!permit()) return
            if (key.isConnectable) {
                connected = channel.finishConnect()
                if (connected) synAck()
            }
            if (key.isValid && key.isWritable) write()
            if (key.isValid && key.isReadable) {
                // Reads at most 16 KiB at a time and never more than keeps the download side
                // within 65,535 bytes. When nothing fits, reading waits for the client to
                // acknowledge.
                val capacity = (65_535 - bufferedDownload - flight() - dnsDown.size).coerceIn(0, 16_384)
                if (capacity > 0) {
                    val buffer = ByteBuffer.allocate(capacity)
                    val count = channel.read(buffer)
                    when {
                        // End of stream from the server is turned into a FIN toward the client
                        // once the queued data has drained.
                        count < 0 -> { remoteFinished = true; pumpDownload() }
                        count > 0 -> {
                            last = now()
                            incoming(buffer.array().copyOf(count))
                            platform.transferred(uid, 0, count, identityStamp())
                        }
                    }
                }
            }
            interests()
            finishIfDone()
        }

        /**
         * Resends with the original sequence but the current acknowledgment number and window.
         */
        private fun retransmit(item: Sent) {
            item.at = now()
            item.attempts++
            emit(PacketsV34.tcp(flow, item.sequence, nextClient, item.flags, available(), item.data))
        }

        /**
         * Closes without a reset once both sides have finished and the client has acknowledged the
         * FIN, which empties `pending`.
         */
        private fun finishIfDone() {
            if (finSent && pending.isEmpty() && clientFinished) abort(false)
        }

        override fun tick(time: Long) {
            if (closed || !permit()) return
            // Idle limits are 300 s once established and 20 s during the handshake. A probe still
            // waiting for bytes after 20 s is also reset.
            if (time - last > if (established) 300_000L else 20_000L) { abort(true); return }
            if (probing && inspection.size() > 0 && time - lastProbe > 20_000L) { abort(true); return }
            pending.firstOrNull()?.let {
                // The retransmit timeout doubles from 800 ms: 800, 1,600, 3,200, then 6,000 ms
                // from the fourth attempt on. The flow is reset once 8 retransmits have gone
                // unacknowledged.
                if (time - it.at > minOf(6_000L, 800L shl minOf(it.attempts, 3))) {
                    if (it.attempts >= 8) { abort(true); return }
                    retransmit(it)
                }
            }
            if (established && window == 0 && time - lastZeroProbe > 2_000L && pending.isEmpty() && downloads.isNotEmpty()) {
                // While the client advertises a zero window and data waits, an ACK carrying the
                // sequence number just below `nextServer` is sent every 2 s to prompt a fresh
                // window advertisement.
                emit(PacketsV34.tcp(flow, PacketsV34.next(nextServer, -1), nextClient, 16, available()))
                lastZeroProbe = time
            }
            pumpDownload()
            interests()
            finishIfDone()
        }

        /**
         * Idempotent. A reset sends RST+ACK at the current sequence numbers; both paths release
         * the socket and drop the session from the map.
         */
        override fun abort(reset: Boolean) {
            if (closed) return
            closed = true
            // Flags 20 = RST + ACK.
            if (reset) emit(PacketsV34.tcp(flow, nextServer, nextClient, 20, 0))
            key.cancel()
            channel.close()
            sessions.remove(flow)
        }
    }
}
