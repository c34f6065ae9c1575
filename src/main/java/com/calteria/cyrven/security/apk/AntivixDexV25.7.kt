package com.calteria.cyrven.security.apk

import java.util.ArrayDeque
import java.util.BitSet
import java.util.Locale
import java.util.TreeMap

internal class AntivixDexV25(
    private val b: BytesV25,
    private val path: String,
    private val budget: ScanBudgetV25,
    private val partial: MutableSet<String>
) {
    companion object {
        private val wideTypesV41 = setOf('J', 'D')

        private val outputOwnersV28 = setOf(
            // JDK soket OutputStream ve Channel türleri.
            "Ljava/io/OutputStream;", "Ljava/io/DataOutputStream;", "Ljava/io/BufferedOutputStream;",
            "Ljava/io/PrintStream;", "Ljava/io/PrintWriter;", "Ljava/io/Writer;",
            "Ljava/io/OutputStreamWriter;", "Ljava/nio/channels/WritableByteChannel;",
            "Ljava/nio/channels/GatheringByteChannel;",
            "Ljavax/net/ssl/SSLOutputStream;", "Ljavax/net/ssl/SSLEngine;",
            "Ljavax/net/ssl/SSLSocket;", "Ljavax/net/ssl/SSLServerSocket;",
            "Ljavax/net/ssl/SSLServerSocketFactory;", "Ljavax/net/ssl/SSLEngineResult;",
            "Ljavax/net/ssl/SSLEngineResult\$HandshakeStatus;", "Ljavax/net/ssl/SSLEngineResult\$Status;",
            "Ljavax/net/ssl/SSLParameters;", "Ljavax/net/ssl/SNIServerName;", "Ljavax/net/ssl/SNIMatcher;",
            "Landroid/net/SSLCertificateSocketFactory;", "Landroid/webkit/SslErrorHandler;",
            "Landroid/net/http/SslCertificate;", "Landroid/net/http/SslCertificate\$DName;",
            "Landroid/net/http/SslError;", "Landroid/net/http/SslCertificate\$SslCertificateAltNamesExtension;",
            "Ljava/net/SocketImpl;", "Ljava/net/PlainSocketImpl;", "Ljava/net/InetSocketAddress;",
            "Ljava/nio/channels/SocketChannel;", "Ljava/nio/channels/ServerSocketChannel;",
            "Ljava/net/ServerSocket;", "Ljava/net/Proxy;", "Ljava/net/Proxy\$Type;",
            "Ljava/net/NetworkInterface;", "Ljava/net/MulticastSocket;",
            "Ljava/net/PasswordAuthentication;", "Ljava/net/IDN;", "Ljava/net/SocketPermission;",
            "Ljava/net/LocalSocketAddress;", "Ljava/net/LocalServerSocket;", "Ljava/net/LocalSocket;",
            "Lsun/nio/ch/Net;", "Ldalvik/system/DatagramPacketCompat;",
            "Lokhttp3/WebSocket;", "Lcom/squareup/okhttp/ws/WebSocket;",
            "Ljava/net/http/WebSocket;",
            "Ljava/net/HttpURLConnection;", "Ljava/net/URLConnection;",
            "Ljavax/net/ssl/HttpsURLConnection;", "Lcom/android/okhttp/internal/huc/HttpURLConnectionImpl;",
            "Lcom/android/okhttp/internal/huc/HttpsURLConnectionImpl;",
            "Lokhttp3/Call;", "Lokhttp3/Call\$Factory;", "Lokhttp3/OkHttpClient;", "Lokhttp3/Request;",
            "Lokhttp3/Request\$Builder;", "Lokhttp3/RequestBody;", "Lokhttp3/Response;",
            "Lokhttp3/ResponseBody;",
            "Lcom/squareup/okhttp/ws/WebSocketReader;", "Lcom/squareup/okhttp/ws/WebSocketWriter;",
            "Lokio/Sink;", "Lokio/BufferedSink;", "Lokio/Source;", "Lokio/BufferedSource;",
            "Ljava/net/http/HttpResponse;", "Lokhttp3/Headers;", "Lokhttp3/CacheControl;",
            "Lokhttp3/Route;", "Lokhttp3/Authenticator;", "Lokhttp3/Dns;",
            "Ljavax/net/ssl/HostnameVerifier;", "Lokhttp3/ConnectionSpec;", "Lokhttp3/HttpUrl;",
            "Ljavax/net/ssl/X509TrustManager;", "Lokhttp3/CertificatePinner;",
            "Lokhttp3/CertificatePinner\$Pin;", "Lokhttp3/Interceptor;", "Lokhttp3/Protocol;",
            "Lokhttp3/internal/Version;", "Lokhttp3/logging/LoggingEventListener;",
            "Lokhttp3/internal/cache/CacheInterceptor;",
            "Ljavax/net/ssl/X509TrustManagerExtensions;", "Ljava/security/KeyStore;",
            "Ljava/security/PublicKey;", "Ljava/security/spec/PKCS8EncodedKeySpec;",
            "Ljavax/security/cert/X509Certificate;", "Ljava/security/cert/CRL;",
            "Ljava/security/cert/X509CRL;", "Ljava/security/cert/X509CRLEntry;",
            "Lorg/conscrypt/OpenSSLEngine\$SSLInputRecord;",
            "Lorg/conscrypt/OpenSSLEngine\$SSLOutputRecord;",
            "Lorg/conscrypt/OpenSSLEngine\$SSLSessionContextV28;",
            "Lorg/conscrypt/TrustedCertificateIndex;", "Lorg/conscrypt/ct/CertificateReportsQueue;",
            "Lorg/conscrypt/ct/LogStoreImpl;", "Lorg/conscrypt/ct/LogStoreImpl\$State;",
            "Lorg/conscrypt/ct/Sct;", "Lorg/conscrypt/ct/SignedCertificateTimestampList;",
            "Lorg/conscrypt/Platform;", "Landroid/security/keystore/KeyGenParameterSpec\$Builder;",
            "Lorg/apache/harmony/xnet/provider/jsse/NativeCrypto;", "Lorg/apache/harmony/xnet/provider/jsse/NativeRef\$SSL_CTX;",
            "Lorg/apache/harmony/xnet/provider/jsse/NativeRef\$SSL_SESSION;"
        )
        private val socketOwnersV41 = setOf("Ljava/net/Socket;", "Ljava/nio/channels/SocketChannel;")
        private val outputMethodsV41 = setOf("write", "writeBytes", "writeChars", "writeChar", "writeInt", "writeShort", "writeLong", "writeBoolean", "writeUTF")
    }

    private var fieldCountV27 = 0

    private val unknown = Value()

    private fun modelOutputV41(emit: Boolean, f: MethodFactsV25, p: kotlin.jvm.internal.Ref.IntRef, emittedEventsV30: HashSet<BehaviorEventV27>, api: Ref, ref: Ref, ids: List<Int>, values: List<Value>, receiver: Value, merged: Value, argsOnly: Value, site: String) {
        val o = api.owner; val n = api.name
        val socket = o in socketOwnersV41
        val output = n == "write" && o in setOf("Ljava/io/OutputStream;", "Ljava/io/DataOutputStream;", "Ljava/io/BufferedOutputStream;", "Ljava/io/Writer;", "Ljava/io/OutputStreamWriter;") && receiver.tags and 8 != 0
        // Capabilities are added only when the receiver may be network-bound and the arguments
        // carry the SMS, screen or contacts bit (mask 0b111).
        if (emit && receiver.possibleNetworkV30 && n in outputMethodsV41 && o in outputOwnersV28 && (argsOnly.tags and 0b111) != 0) { f.caps.add(CapV25.UNRESOLVED_NETWORK); if (argsOnly.tags and 1 != 0) f.caps.add(CapV25.SMS_TO_NETWORK); if (argsOnly.tags and 2 != 0) f.caps.add(CapV25.SCREEN_TO_NETWORK); if (argsOnly.tags and 4 != 0) f.caps.add(CapV25.CONTACTS_TO_NETWORK) }
        if (((n in outputMethodsV41 && o in outputOwnersV28) || (socket && n == "emit"))) {
            for (data in argsOnly.flow) for (destination in receiver.flow) codeExecuteEvent(emit, f, p, emittedEventsV30, "FLOW_WRITE", data, destination, ref.signature)
        }
        // Private-data events need either a plain stream/writer write on a receiver with tag bit
        // 8, or a socket `emit` on a receiver with a token.
        if (output || (socket && n == "emit" && receiver.token.isNotEmpty())) {
            // Etiket biti ile özel veri kategorisi eşlemesi.
            for ((mask, category) in listOf(1 to "SMS", 2 to "SCREEN", 4 to "CONTACTS", 32 to "CALLS", 64 to "LOCATION")) {
                // No event is raised for a category whose data has no recorded origin. The socket
                // token is attached only for socket owners.
                if (argsOnly.tags and mask != 0 && argsOnly.origins.isNotEmpty()) codeExecuteEvent(emit, f, p, emittedEventsV30, "PRIVATE_$category", argsOnly.origins.joinToString("; "), ref.signature, if (socket) receiver.token else "")
            }
            if (emit) { if (argsOnly.tags and 1 != 0) f.caps.add(CapV25.SMS_TO_NETWORK); if (argsOnly.tags and 2 != 0) f.caps.add(CapV25.SCREEN_TO_NETWORK); if (argsOnly.tags and 4 != 0) f.caps.add(CapV25.CONTACTS_TO_NETWORK) }
        }
        // Both tag bits 0x80 and 0x100 must be set on the written data.
        if (o == "Ljava/io/FileOutputStream;" && n == "write" && argsOnly.tags and 0x180 == 0x180 && argsOnly.file.isNotEmpty()) codeExecuteEvent(emit, f, p, emittedEventsV30, "ENCRYPT_WRITE", argsOnly.file, "${argsOnly.origins.joinToString("; ")} → ${ref.signature}", f.key); if (o == "Ljava/io/File;" && n == "delete" && receiver.file.isNotEmpty()) codeExecuteEvent(emit, f, p, emittedEventsV30, "DELETE", receiver.file, ref.signature, f.key)
        if (o == "Landroid/widget/TextView;" && n == "setText") {
            // Index 1 is the first argument after the receiver.
            val text = (values.getOrNull(1)?.literal ?: "").lowercase(Locale.ROOT)
            // Both an encryption phrase and a payment word must appear, so neither alone raises
            // the event.
            if (listOf("files are encrypted", "files have been encrypted", "dosyalarınız şifrelendi", "dosyalarin sifrelendi").any { text.contains(it) } && listOf("pay", "payment", "bitcoin", "ödeme", "ücret", "fidye").any { text.contains(it) }) codeExecuteEvent(emit, f, p, emittedEventsV30, "RANSOM_UI", text, ref.signature)
        }
    }

    private fun enqueue(inputs: HashMap<Int, Map<Int, Value>>, queued: HashSet<Int>, queue: ArrayDeque<Int>, p: Int, value: Map<Int, Value>, copyOnFirst: Boolean = false) {
        val old = inputs[p]
        val joined: Map<Int, Value> = if (old == null) {
            // With `copyOnFirst`, the handler gets its own map instead of sharing the caller's.
            if (copyOnFirst) HashMap(value) else value
        } else if (old === value) {
            old
        } else {
            // The join keeps only registers present on both paths. A register missing from
            // `value`, or whose merge falls to `unknown`, is removed. `result` copies `old`
            // lazily, only on the first register that changes.
            var result: HashMap<Int, Value>? = null
            for ((r, left) in old) {
                val right = value[r]
                val both = if (right == null) null else {
                    // Equal values are kept as they are. Values sharing a non-empty token and type
                    // are merged: sets are unioned, tag bits are ORed, and scalar fields that
                    // differ are dropped. Otherwise only the type (if equal) and the union of
                    // flows survive.
                    val join = if (left == right) left
                    else if (left.token.isNotEmpty() && left.token == right.token && left.type == right.type) left.copy(
                        literal = if (left.literal == right.literal) left.literal else null,
                        tags = left.tags or right.tags,
                        integer = if (left.integer == right.integer) left.integer else null,
                        origins = left.origins + right.origins,
                        flow = left.flow + right.flow,
                        file = if (left.file == right.file) left.file else "",
                        component = if (left.component == right.component) left.component else "",
                        httpBodyV29 = left.httpBodyV29 + right.httpBodyV29,
                        httpTargetV29 = left.httpTargetV29 + right.httpTargetV29,
                        literalTokensV30 = if (left.literalTokensV30 == right.literalTokensV30) left.literalTokensV30 else emptySet(),
                        objectTypesV30 = left.objectTypesV30 + right.objectTypesV30,
                        possibleNetworkV30 = left.possibleNetworkV30 || right.possibleNetworkV30
                    )
                    else if (left.flow.isNotEmpty() && right.flow.isNotEmpty()) Value(type = if (left.type == right.type) left.type else "", flow = left.flow + right.flow)
                    else unknown
                    join.takeIf { it != unknown }
                }
                if (both != left) {
                    val copy = result ?: HashMap(old)
                    if (both == null) copy.remove(r) else copy[r] = both
                    result = copy
                }
            }
            result ?: old
        }
        // The state is stored and re-queued only when the join produced a different map object. An
        // unchanged join returns `old` itself, so reaching the same state again cannot loop the
        // worklist forever.
        if (old == null || old !== joined) { inputs[p] = joined; if (queued.add(p)) queue.add(p) }
    }

    private inline fun protectedRangeLambda(protectedRanges: TreeMap<Int, Pair<Int, List<Int>>>, inputs: HashMap<Int, Map<Int, Value>>, queued: HashSet<Int>, queue: ArrayDeque<Int>, pc: Int, state: Map<Int, Value>) {
        // pc'yi kapsayan korumalı aralığın işleyicilerini kuyruğa ekle.
        val range = protectedRanges.floorEntry(pc) ?: return
        // `floorEntry` gives the range with the greatest start at or below `pc`. Its `first` is an
        // exclusive end, so a `pc` at or past it is not covered.
        if (pc >= range.value.first) return
        range.value.second.forEach { handler -> enqueue(inputs, queued, queue, handler, state, copyOnFirst = true) }
    }

    @Throws(ScanProblemV25::class)
    private fun indicatorsV45(f: MethodFactsV25, registers: Int, units: Int, base: Int, starts: BitSet, heads: Set<Int>) {
        fun unit(p: Int): Int {
            if (p < 0 || p >= units) throw ScanProblemV25("Geçersiz DEX talimatı.")
            // Code units are 16-bit, so unit `p` sits at byte `base + p * 2`.
            return b.u16(p * 2 + base)
        }

        @Throws(ScanProblemV25::class)
        fun reg(id: Int): Int {
            if (id < 0 || id >= registers) throw ScanProblemV25("Geçersiz DEX register konumu.")
            return id
        }

        fun call(ref: Ref, values: List<String>) {
            val api = frameworkRef(ref)
            f.calls.add(key(ref))
            val caps = AntivixCallsV25.classify(api.owner, api.name, values)
            f.caps.addAll(caps)
            // At most 12 evidence lines are kept per method, each with its parts truncated.
            if (caps.isNotEmpty() && f.evidence.size < 12) {
                f.evidence.add("${path.take(240)}: ${f.key.take(320)} → ${ref.signature.take(320)}")
            }
        }

        val literals = HashMap<Int, String>()
        for (pc in generateSequence(starts.nextSetBit(0)) { index -> starts.nextSetBit(index + 1) }.takeWhile { it >= 0 }) {
            budget.check()
            // Known literals are cleared at each block head, because a register can arrive there
            // from another path holding a different value.
            if (pc in heads) literals.clear()
            val u = unit(pc)
            when (val op = u and 255) {
                0x1a, 0x1b -> { // const-string, büyük dizenin tamamı bellekte tutulmaz.
                    // The jumbo form takes a 32-bit index from two units, low unit first. For
                    // example, units 0x5678 then 0x1234 give 0x12345678.
                    val value = text(if (op == 0x1a) unit(pc + 1) else unit(pc + 1) or (unit(pc + 2) shl 16))
                    words(value, f)
                    if (literals.size >= 64) literals.clear()
                    val dest = reg(u ushr 8)
                    // The old entry is removed first, so a string over 4096 chars leaves the
                    // register unknown rather than holding a stale value. `words` still sees the
                    // full text.
                    literals.remove(dest); if (value.length <= 4096) literals[dest] = value
                }
                // The 12x move format packs vA in bits 8–11 and vB in bits 12–15.
                0x1, 0x4, 0x7 -> { val dest = reg(u ushr 8 and 15); val value = literals[reg(u ushr 12)]; if (value == null) literals.remove(dest) else literals[dest] = value }
                // The /from16 form takes an 8-bit destination and a 16-bit source from the next
                // unit.
                0x2, 0x5, 0x8 -> { val dest = reg(u ushr 8); val value = literals[reg(unit(pc + 1))]; if (value == null) literals.remove(dest) else literals[dest] = value }
                // The /16 form takes both registers from the following units.
                0x3, 0x6, 0x9 -> { val dest = reg(unit(pc + 1)); val value = literals[reg(unit(pc + 2))]; if (value == null) literals.remove(dest) else literals[dest] = value }
                in 0x6e..0x72, in 0x74..0x78, 0xfa, 0xfb -> { // invoke-*
                    val ids = args(op in 0x74..0x78 || op == 0xfb, pc, u, ::unit); ids.forEach { reg(it) }
                    budget.invoke()
                    val api = method(unit(pc + 1))
                    // Only registers holding a known string are passed, in argument order, with
                    // unknown ones skipped.
                    call(api, ids.mapNotNull(literals::get))
                    // After any call the tracked registers may be overwritten, so all known
                    // literals are forgotten.
                    literals.clear()
                }
                0xfc, 0xfd -> { val site = callSite(unit(pc + 1)); args(op == 0xfd, pc, u, ::unit).forEach { reg(it) }; budget.invoke(); site.second.forEach { call(it, emptyList()) }; literals.clear(); if (site.first == "UNKNOWN") partial += "$path: Dinamik çağrı hedefi sınırlı incelendi." }
                0xfe -> { handle(unit(pc + 1)); literals.clear() }
                in 0x52..0x6d -> { val index = unit(pc + 1); if (index < 0 || index >= fieldCountV27) throw ScanProblemV25("Geçersiz DEX alanı."); literals.clear() }
                else -> literals.clear()
            }
        }
    }

    @Throws(ScanProblemV25::class)
    private fun parameterSlotsV27(params: String): Int {
        var slots = 0; var i = 0
        // J and D take two register slots. An array of them takes one. For example,
        // "IJ[DLjava/lang/String;" gives 1 + 2 + 1 + 1 = 5 slots. A trailing '[' or an
        // unterminated 'L' type is rejected.
        while (i < params.length) { val array = params[i] == '['; while (i < params.length && params[i] == '[') i++; if (i >= params.length) throw ScanProblemV25("Geçersiz DEX parametre türü."); slots += if (!array && params[i] in wideTypesV41) 2 else 1; if (params[i] == 'L') i = params.indexOf(';', i).also { if (it < 0) throw ScanProblemV25("Geçersiz DEX parametre türü.") }; i++ }
        return slots
    }
}
