/*
 * Validates a DEX file and abstractly interprets the bytecode of every method that has code,
 * recording per-method calls, capability flags, evidence lines and behaviour events into the
 * caller's facts map, and limited dynamic targets into partial. scan must run first: it checks the
 * header, checksums and index tables, fills the count and offset fields that the lookup helpers
 * read, and records superclasses and locally defined method ids before it walks each method
 * through code. code splits the instructions into blocks. It then runs one straight pass, or
 * iterates block entry states to a fixpoint through enqueue before a final emitting pass; in
 * device-deep mode it runs the cheaper literal scan in indicatorsV45 instead. Register values are
 * Value records whose tag bits, tokens and channel sets are rewritten by the modelling helpers at
 * every invoke and joined where control paths meet.
 */
package com.calteria.cyrven.security.apk

import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.BitSet
import java.util.Locale
import java.util.TreeMap
import java.util.zip.Adler32

/**
 * Holds the scanned bytes, the shared budget, the output facts map and the partial set. A
 * non-empty scope prefixes every method key with a hashed scope and turns off the class
 * bookkeeping in hierarchyV28.
 */
internal class AntivixDexV25(private val b: BytesV25, private val path: String, private val budget: ScanBudgetV25, private val facts: MutableMap<String, MethodFactsV25>, private val partial: MutableSet<String>, scope: String = "", private val hierarchyV28: MutableMap<String, String> = HashMap()) {

    /**
     * Wraps a raw byte array in BytesV25 and forwards every other argument unchanged.
     */
    constructor(data: ByteArray, path: String, budget: ScanBudgetV25, facts: MutableMap<String, MethodFactsV25>, partial: MutableSet<String>, scope: String = "", hierarchyV28: MutableMap<String, String> = HashMap()) : this(BytesV25(data), path, budget, facts, partial, scope, hierarchyV28)

    /**
     * Tag bits stored in Value.tags, plus the owner and method-name sets that the invoke models
     * and the application-call test match against.
     */
    companion object {

        // Value.tags bit for call-log data; modelSourcesV41 and modelOutputV41 write the same
        // value as the literal 32.
        private const val CALLS = 32

        // Value.tags bit for contacts data, the literal 4 in the models; it is part of the 0b111
        // mask that modelOutputV41 tests before adding network capabilities.
        private const val CONTACTS = 4

        // Value.tags bit set by the Cipher doFinal/update model when the cipher was initialised
        // with mode 1; together with FILE it forms the 0x180 mask that triggers ENCRYPT_WRITE.
        private const val ENCRYPTED = 256

        // Value.tags bit set on a FileInputStream when it is constructed, the 128 in
        // codeExecuteModelStreamsV41.
        private const val FILE = 128

        // Value.tags bit for latitude and longitude reads, the 64 in modelSourcesV41.
        private const val LOCATION = 64

        // Value.tags bit marking a stream obtained from a connection with a concrete network
        // endpoint; writes to a stream carrying it count as output in modelOutputV41.
        private const val NET = 8

        // Value.tags bit marking data read from a concrete network endpoint; a command carrying it
        // makes exec or start emit REMOTE_SHELL.
        private const val REMOTE = 16

        // Value.tags bit for accessibility text, the literal 2 in the source and output models.
        private const val SCREEN = 2

        // Value.tags bit for SMS content, the literal 1; it is also the lowest bit of the 0b111
        // mask in modelOutputV41.
        private const val SMS = 1

        private val exceptionOpcodesV41 = setOf(147, 148, 158, 159, 179, 180, 190, 191, 211, 212, 219, 220)

        private val virtualOpcodesV41 = setOf(110, 114, 116, 120)

        // invoke-static and invoke-static/range. For these every register is an argument, so
        // argsOnly is the full merge and does not drop a receiver.
        private val staticOpcodesV41 = setOf(113, 119)

        // Primitive descriptors that take two registers; parameterSlotsV27 counts them only when
        // they are not an array element type.
        private val wideTypesV41 = setOf('J', 'D')

        // Whole-descriptor form of the wide types, used when argument registers are assigned, so
        // "[J" still takes one register.
        private val wideNamesV41 = setOf("J", "D")

        private val castNamesV41 = setOf("", "Ljava/lang/Object;", "Ljava/lang/CharSequence;")

        // Owners whose listed methods pass the merged taint of receiver and arguments to their
        // result, in both codeExecuteModelStreamsV41 and result.
        private val stringOwnersV41 = setOf("Ljava/lang/String;", "Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;", "Ljava/lang/CharSequence;")

        private val stringMethodsV41 = setOf("getBytes", "toString", "valueOf", "concat", "append", "substring")

        // socket.io client and emitter types: on/once register listeners, connect/open emit
        // CONNECT, and emit is treated as a network write.
        private val socketOwnersV41 = setOf("Lio/socket/client/Socket;", "Lio/socket/emitter/Emitter;")

        // Union of both sets, so the repeated "write" appears once; modelOutputV41 checks it
        // together with an owner from outputOwnersV28.
        private val outputMethodsV41 = setOf("write", "print", "println") +
            setOf("write", "writeBytes", "writeChars", "writeChar", "writeInt", "writeShort", "writeLong", "writeBoolean", "writeUTF")

        // Collections whose add/put calls merge argument taint into the receiver and whose get- or
        // iterator-style calls hand the receiver's taint to the result.
        private val collectionOwnersV29 = setOf("Ljava/util/List;", "Ljava/util/ArrayList;", "Ljava/util/LinkedList;", "Ljava/util/Collection;", "Ljava/util/Map;", "Ljava/util/HashMap;", "Ljava/util/LinkedHashMap;", "Ljava/util/Iterator;")

        // Network types whose stream getters are modelled as remote sources or outputs; parameters
        // and call results of these types get body and target channels.
        private val networkOwnersV30 = setOf("Ljava/net/URL;", "Ljava/net/URLConnection;", "Ljava/net/HttpURLConnection;", "Ljavax/net/ssl/HttpsURLConnection;", "Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;", "Ljava/net/InetAddress;", "Ljava/net/InetSocketAddress;", "Ljava/net/SocketAddress;")

        // Calls on these owners, after frameworkRef resolution, never count as application calls,
        // so they get no FLOW_CALL token even when the owner lies outside the platform prefixes.
        private val modeledOwnersV27 = setOf(
                "Landroid/content/ContentResolver;", "Landroid/database/Cursor;", "Landroid/telephony/SmsMessage;",
                "Landroid/view/accessibility/AccessibilityNodeInfo;", "Landroid/view/accessibility/AccessibilityEvent;",
                "Landroid/location/Location;", "Landroid/net/Uri;", "Landroid/util/Base64;",
                "Landroid/content/BroadcastReceiver;", "Landroid/telephony/SmsManager;",
                "Landroid/telephony/gsm/SmsManager;", "Ljava/lang/Integer;", "Ljava/lang/Long;", "Ljava/lang/Double;",
                "Ljava/lang/Float;", "Lokhttp3/RequestBody;", "Lokhttp3/RequestBody\$Companion;", "Lokhttp3/Request;",
                "Lokhttp3/Request\$Builder;", "Lokhttp3/HttpUrl;", "Lokhttp3/FormBody\$Builder;",
                "Lokhttp3/MultipartBody\$Builder;", "Lokhttp3/OkHttpClient;", "Lokhttp3/Call;", "Lokhttp3/RealCall;",
                "Lokhttp3/internal/connection/RealCall;", "Lokhttp3/Response;", "Lokhttp3/ResponseBody;",
                "Landroid/content/ComponentName;", "Landroid/content/pm/PackageManager;", "Landroid/widget/TextView;",
                "Ljava/lang/invoke/MethodHandle;", "Ljava/io/InputStream;", "Ljava/io/FileInputStream;",
                "Ljava/io/BufferedInputStream;", "Ljava/io/DataInputStream;", "Ljava/io/InputStreamReader;",
                "Ljava/io/BufferedReader;", "Ljava/io/Reader;", "Ljava/io/File;", "Ljava/io/FileOutputStream;",
                "Ljava/io/BufferedOutputStream;", "Ljava/io/DataOutputStream;", "Ljava/io/OutputStream;",
                "Ljava/io/Writer;", "Ljava/io/OutputStreamWriter;", "Ljava/lang/Object;", "Ljava/lang/Class;",
                "Ljava/lang/String;", "Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;",
                "Ljava/lang/CharSequence;", "Ljava/lang/Runtime;", "Ljava/lang/ProcessBuilder;", "Ljava/lang/Thread;",
                "Landroid/os/Handler;", "Ljava/util/concurrent/Executor;", "Ljava/util/concurrent/ExecutorService;",
                "Ljava/io/PrintWriter;", "Ljava/io/PrintStream;", "Ljavax/crypto/Cipher;", "Lorg/json/JSONObject;",
                "Lorg/json/JSONArray;", "Lio/socket/client/Socket;", "Lio/socket/client/IO;",
                "Lio/socket/emitter/Emitter;", "Ljava/net/URI;"
        ) + collectionOwnersV29 + networkOwnersV30

        // Owners whose write/print methods count as output: FLOW_WRITE events link argument flow
        // to the receiver's flow, and a receiver flagged possibleNetworkV30 adds unresolved
        // network capabilities.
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
    }

    /**
     * Number of call_site_id entries taken from the map list. It stays zero when the file has
     * none, so any invoke-custom then fails the range check in callSite.
     */
    private var callSiteCount = 0

    /**
     * Start of the call_site_id array, 4 bytes per entry, each entry holding the offset of an
     * encoded call-site array.
     */
    private var callSiteOff = 0

    /**
     * field_ids count from header offset 80; field and the field-index checks compare against it.
     */
    private var fieldCountV27 = 0

    private var fieldOffV27 = 0

    /**
     * Number of method_handle items, 8 bytes each, read by handle.
     */
    private var handleCount = 0

    private var handleOff = 0

    /**
     * method_ids count. It is also the size of the methods cache and the upper bound for every
     * method index in class data and instructions.
     */
    private var methodCount = 0

    private var methodOff = 0

    /**
     * Per-method-id cache of decoded references, filled lazily by method and allocated in scan
     * once methodCount is known.
     */
    private lateinit var methods: Array<Ref?>

    /**
     * proto_ids count, 12 bytes per entry: shorty, return type and parameter list offset.
     */
    private var protoCount = 0

    private var protoOff = 0

    /**
     * string_ids count; text rejects any id outside 0 until this value.
     */
    private var stringCount = 0

    /**
     * Running estimate of the bytes held by the strings cache, two per character plus 64 per
     * entry, kept in step with evictions.
     */
    private var stringMemory = 0L

    private var stringOff = 0

    /**
     * type_ids count; each entry is a string id holding a type descriptor.
     */
    private var typeCount = 0

    private var typeOff = 0

    // Access-ordered so the least recently used decoded strings can be evicted first
    private val strings = LinkedHashMap<Int, String>(64, 0.75f, true)

    /**
     * Largest string text will decode: 4 MiB in device-deep mode, otherwise 24 MiB, but never
     * above one eighth of the JVM's maximum heap. For a 64 MiB heap the non-deep limit is min(24
     * MiB, 8 MiB) = 8 MiB.
     */
    private val textAllocationLimit = minOf((if (budget.limits.deviceDeepV45) 4L else 24L) * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L)

    /**
     * Cache budget for decoded strings: 2 or 8 MiB, capped at half the allocation limit. With the
     * 8 MiB allocation limit from the example above, it becomes 4 MiB.
     */
    private val textCacheLimit = minOf(1024L * ((if (budget.limits.deviceDeepV45) 2L else 8L) * 1024L), textAllocationLimit / 2L)

    /**
     * Superclass descriptor for each class defined in this file, filled in scan's first pass;
     * frameworkRef walks it to find a platform ancestor.
     */
    private val parents = HashMap<String, String>()

    /**
     * Method ids that appear in some class_data of this file. It is filled before any Ref is
     * cached, so Ref.definedV29 is accurate and frameworkRef leaves these methods alone.
     */
    private val definedMethodsV29 = BitSet()

    // Empty scope gives an empty key, otherwise the first 32 hex chars of its SHA-256 followed by ':'
    private val scopeKey = if (scope.isEmpty()) "" else MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8)).hexV25().take(32) + ":"

    /**
     * The all-default Value. Value is a data class, so any value with only default fields equals
     * it. put, the field stores and enqueue drop such values instead of storing them, so a missing
     * register means unknown.
     */
    private val unknown = Value()

    // The parsing code reads the DEX bytes under this name.
    private val bytes get() = b

    /**
     * Hands each non-empty channel set to consume with its one-letter name: F flow, B HTTP body, T
     * HTTP target, L literal tokens, Y object types. The return and argument events use these
     * letters in their bindings.
     */
    private fun forEachChannelV41(value: Value, consume: (String, Set<String>) -> Unit) {
        if (value.flow.isNotEmpty()) consume("F", value.flow)
        if (value.httpBodyV29.isNotEmpty()) consume("B", value.httpBodyV29)
        if (value.httpTargetV29.isNotEmpty()) consume("T", value.httpTargetV29)
        if (value.literalTokensV30.isNotEmpty()) consume("L", value.literalTokensV30)
        if (value.objectTypesV30.isNotEmpty()) consume("Y", value.objectTypesV30)
    }

    /**
     * True when at least one of the five channels visited by forEachChannelV41 holds a token.
     */
    private fun hasChannelsV41(value: Value): Boolean =
            value.flow.isNotEmpty() || value.httpBodyV29.isNotEmpty() || value.httpTargetV29.isNotEmpty() ||
                    value.literalTokensV30.isNotEmpty() || value.objectTypesV30.isNotEmpty()

    // The literal text when the value carries exactly one "K:L:" literal token
    private fun exactLiteralV30(value: Value): String? =
            value.literalTokensV30.singleOrNull()?.takeIf { it.startsWith("K:L:") }?.substringAfter("K:L:")

    /**
     * Types for which a parameter or app-call result gets a symbolic literal channel ("P:n:L" or
     * "C:pc:L"), so text arriving from callers can be followed to URL and socket endpoints.
     */
    private fun literalChannelsV30(type: String): Boolean =
            type in setOf("Ljava/lang/String;", "Ljava/lang/CharSequence;", "Ljava/lang/Object;", "Landroid/net/Uri;", "Ljava/net/URI;", "Ljava/net/URL;", "Lokhttp3/HttpUrl;")

    /**
     * Types that get symbolic HTTP body and target channels. Any okhttp3 type counts, and so does
     * Object, because its runtime type is not known.
     */
    private fun networkChannelsV30(type: String): Boolean =
            type == "Ljava/lang/Object;" || type.startsWith("Lokhttp3/") || type in networkOwnersV30

    /**
     * Validates the file and analyses every method with code, throwing ScanProblemV25 at the first
     * structural error; facts already added stay in the map. The order matters. Header and
     * checksums come first, then the table fields that text, type and method read. Next, a first
     * class pass fills parents, hierarchyV28 and definedMethodsV29 before any Ref is cached. Only
     * then does the method pass run.
     */
    fun scan() {
        // The DEX header is 112 bytes; every fixed header field read below lies inside this range.
        bytes.range(0, 112)
        val header = bytes.slice(0, 8)
        // Bytes 4 to 6 hold the three-digit format version after the "dex\n" magic in bytes 0 to
        // 3, and byte 7 must be zero.
        val version = String(header.copyOfRange(4, 7), Charsets.US_ASCII)
        if (
            !header.copyOfRange(0, 4).contentEquals(byteArrayOf('d'.code.toByte(), 'e'.code.toByte(), 'x'.code.toByte(), '\n'.code.toByte())) ||
            header[7] != 0.toByte() ||
            version !in setOf("035", "037", "038", "039", "040")
        ) {
            throw ScanProblemV25("$path: DEX sürümü desteklenmiyor.")
        }
        // file_size at 32 must equal the actual length, header_size at 36 must be 112, and
        // endian_tag at 40 must be the little-endian constant, so every later read can assume
        // little-endian order.
        if (
            bytes.offset(32).toLong() != bytes.size.toLong() ||
            bytes.offset(36) != 112 ||
            bytes.u32(40) != 0x12345678L
        ) {
            throw ScanProblemV25("$path: DEX başlığı veya dosya boyutu geçersiz.")
        }

        // Byte counter for progress; it is reset before the SHA-1 pass so each checksum reports
        // its own share.
        var checked = 0L
        val adler = Adler32()
        // The Adler-32 checksum covers everything after the checksum field itself, from byte 12 to
        // the end; its progress fills the first 6% of the scan.
        bytes.chunks(12, bytes.size - 12) { chunk, start, size ->
            adler.update(chunk, start, size)
            checked += size
            budget.progressV26?.fraction(checked * 0.06 / maxOf(1L, bytes.size - 12L))
        }
        val adlerValue = adler.value
        checked = 0L
        // The SHA-1 signature covers everything after the 20-byte signature field at 12, from byte
        // 32 to the end, and reports progress from 6% to 12%.
        val sha = MessageDigest.getInstance("SHA-1").also {
            bytes.chunks(32, bytes.size - 32) { chunk, start, size ->
                it.update(chunk, start, size)
                checked += size
                budget.progressV26?.fraction(0.06 + checked * 0.06 / maxOf(1L, bytes.size - 32L))
            }
        }.digest()
        // The checksum is stored at 8 and the signature at 12 to 31; any mismatch rejects the
        // whole file.
        if (adlerValue != bytes.u32(8) || !sha.contentEquals(bytes.slice(12, 20))) {
            throw ScanProblemV25("$path: DEX bütünlüğü doğrulanamadı.")
        }

        // The data section must start after the header and end exactly at the end of the file. For
        // a 1000-byte file with data_off 400, data_size must be 600.
        val dataSize = bytes.offset(104)
        val dataOff = bytes.offset(108)
        if (dataOff < 112 || dataOff.toLong() + dataSize != bytes.size.toLong()) {
            throw ScanProblemV25("$path: DEX veri alanı geçersiz.")
        }

        // Each table call checks a count and offset pair and returns the count. String and type
        // ids take 4 bytes each, proto ids 12, field and method ids 8, and class defs 32. Field
        // and method tables may hold 65,536 entries, exactly what a 16-bit instruction index can
        // address.
        stringCount = table(56, 4, Int.MAX_VALUE)
        stringOff = bytes.offset(60)
        typeCount = table(64, 4, 65_535)
        typeOff = bytes.offset(68)
        protoCount = table(72, 12, 65_535)
        protoOff = bytes.offset(76)
        fieldCountV27 = table(80, 8, 65_536)
        fieldOffV27 = bytes.offset(84)
        methodCount = table(88, 8, 65_536)
        methodOff = bytes.offset(92)
        val classCount = table(96, 32, 65_535)
        val classOff = bytes.offset(100)
        // The method cache is sized only once methodCount is known; method must not be called
        // before this point.
        methods = arrayOfNulls(methodCount)

        // map_off at 52 must point into the data section.
        val mapOff = bytes.offset(52)
        if (mapOff < dataOff) {
            throw ScanProblemV25("$path: DEX bölüm haritası geçersiz.")
        }
        // The map list starts with its entry count, capped at 256, followed by 12-byte entries of
        // type, unused, size and offset.
        val maps = bytes.offset(mapOff)
        if (maps > 256) {
            throw ScanProblemV25("$path: DEX bölüm haritası aşırı uzun.")
        }
        bytes.table(mapOff + 4, maps, 12)
        val mapTypes = HashSet<Int>()
        repeat(maps) {
            val p = mapOff + 4 + it * 12
            val type = bytes.u16(p)
            // Each section type may appear only once in the map.
            if (!mapTypes.add(type)) {
                throw ScanProblemV25("$path: DEX bölüm haritasında yinelenen tür var.")
            }
            // Type 7 is the call_site_id section and type 8 the method_handle section. Neither has
            // a header field, so their counts and offsets come only from here, and both stay zero
            // when absent.
            if (type == 7) {
                callSiteCount = bytes.offset(p + 4)
                callSiteOff = bytes.offset(p + 8)
                if (callSiteCount > 65_536) {
                    throw ScanProblemV25("DEX call-site sınırını aştı.")
                }
                bytes.table(callSiteOff, callSiteCount, 4)
            }
            if (type == 8) {
                handleCount = bytes.offset(p + 4)
                handleOff = bytes.offset(p + 8)
                if (handleCount > 65_536) {
                    throw ScanProblemV25("DEX method-handle sınırını aştı.")
                }
                bytes.table(handleOff, handleCount, 8)
            }
        }

        // First class pass. It only records superclasses, the hierarchy and which method ids are
        // defined, because method and frameworkRef need these to be complete before any code is
        // analysed.
        repeat(classCount) { index ->
            val p = classOff + index * 32
            // A superclass_idx of NO_INDEX (all ones) marks a class without a superclass; such a
            // class gets no parents entry.
            if (bytes.u32(p + 8) != 0xffffffffL) {
                parents[type(bytes.offset(p))] = type(bytes.offset(p + 8))
            }
            // Only an unscoped scan writes hierarchyV28. It rejects a class already present there
            // and stops with AntivixWorkLimitV45 once maxNamesV45 entries exist.
            if (scopeKey.isEmpty()) {
                val owner = type(bytes.offset(p))
                if (owner in hierarchyV28) throw ScanProblemV25("$path: Yinelenen sınıf tanımı.")
                budget.limits.maxNamesV45?.let {
                    if (hierarchyV28.size >= it) throw AntivixWorkLimitV45("Sınıf isim tablosu bellek bütçesini aştı.")
                }
                // A class without a superclass is stored with an empty parent.
                hierarchyV28[owner] = parents[owner].orEmpty()
            }
            // class_data_off sits at 24; zero means the class declares no members.
            val classData = bytes.offset(p + 24)
            if (classData != 0) {
                val c = CursorV25(bytes, classData)
                // class_data_item starts with four ULEB128 counts: static fields, instance fields,
                // direct methods and virtual methods.
                val fields = c.uleb(); val instanceFields = c.uleb(); val directMethods = c.uleb(); val virtualMethods = c.uleb()
                if (fields.toLong() + instanceFields > 65_535 * 2L || directMethods.toLong() + virtualMethods > methodCount) {
                    throw ScanProblemV25("$path: Sınıf üye sayısı geçersiz.")
                }
                // Field entries are skipped here, two ULEB128 values each: the index delta and the
                // access flags.
                repeat(fields + instanceFields) { c.uleb(); c.uleb() }
                // Method ids are delta-encoded, and the running sum restarts for the virtual
                // section: deltas 5, 1, 3 give ids 5, 6 and 9. Each entry also carries access
                // flags and a code offset, which are skipped here.
                repeat(2) { section ->
                    var index = 0L
                    repeat(if (section == 0) directMethods else virtualMethods) {
                        index += c.uleb()
                        c.uleb(); c.uleb()
                        if (index >= methodCount) throw ScanProblemV25("$path: Metot kimliği geçersiz.")
                        definedMethodsV29.set(index.toInt())
                    }
                }
            }
        }

        // Second pass: seenCode rejects two methods sharing one code_item, and seenMethods rejects
        // a method id defined twice in the file.
        val seenCode = HashSet<Int>()
        val seenMethods = HashSet<Int>()
        repeat(classCount) { classIndex ->
            budget.check()
            // Walking the classes covers progress 0.15 to 1.0, split evenly between classes.
            budget.progressV26?.fraction(0.15 + classIndex * 0.85 / maxOf(1.0, classCount.toDouble()))
            val p = classOff + classIndex * 32
            val owner = type(bytes.offset(p))
            val classData = bytes.offset(p + 24)
            if (classData == 0) return@repeat
            // Class data must lie inside the data section.
            if (classData < dataOff) throw ScanProblemV25("$path: Sınıf verisi yanlış bölümde.")
            val c = CursorV25(bytes, classData)
            val fields = c.uleb(); val instanceFields = c.uleb(); var directMethods = c.uleb(); var virtualMethods = c.uleb()
            if (fields.toLong() + instanceFields > 65_535 * 2L || directMethods.toLong() + virtualMethods > methodCount) {
                throw ScanProblemV25("$path: Sınıf üye sayısı geçersiz.")
            }
            // Field indices are delta-encoded like method ids and must stay below the field_ids
            // count, read again from header offset 80.
            repeat(2) {
                var previous = 0L
                repeat(if (it == 0) fields else instanceFields) {
                    previous += c.uleb()
                    c.uleb()
                    if (previous >= bytes.offset(80)) throw ScanProblemV25("$path: Alan kimliği geçersiz.")
                }
            }
            // Counts methods of this class across both the direct and the virtual section.
            var visited = 0
            repeat(2) { section ->
                var index = 0L
                repeat(if (section == 0) directMethods else virtualMethods) {
                    index += c.uleb()
                    val access = c.uleb(); val codeOff = c.uleb()
                    if (index >= methodCount || !seenMethods.add(index.toInt())) {
                        throw ScanProblemV25("$path: Metot kimliği tekrarlanmış veya geçersiz.")
                    }
                    // Decoding the Ref also validates its class, proto and name ids.
                    val ref = method(index.toInt())
                    // A method listed in a class's data must belong to that class.
                    if (ref.owner != owner) throw ScanProblemV25("$path: Metot sınıfı uyuşmuyor.")
                    if (codeOff != 0) {
                        // A code_item must lie in the data section, be 4-byte aligned and be used
                        // by one method only.
                        if (codeOff < dataOff || codeOff % 4 != 0 || !seenCode.add(codeOff)) {
                            throw ScanProblemV25("$path: Metot kod konumu geçersiz.")
                        }
                        // 0x400 is ACC_ABSTRACT and 0x100 is ACC_NATIVE; either flag together with
                        // a code offset is rejected.
                        if (access and 0x500 != 0) {
                            throw ScanProblemV25("$path: Soyut veya native metotta DEX kodu var.")
                        }
                        budget.method()
                        // The new facts are keyed by the scoped method key and registered before
                        // the code runs, so a second definition with the same key fails here.
                        val defended = budget.newFacts(key(ref), ref.owner)
                        if (facts.containsKey(defended.key)) throw ScanProblemV25("$path: Yinelenen metot tanımı.")
                        facts[defended.key] = defended
                        // Snapshot of visited for the lambda, since visited changes after the
                        // call.
                        val completed = visited
                        // Maps a method's own fraction into its class's slice of progress. With 10
                        // classes, class 2, 4 methods, one finished and a local value of 0.5, this
                        // gives 0.15 + (2 + 1.5/4) × 0.085 ≈ 0.352.
                        val progress: ((Double) -> Unit)? = budget.progressV26?.let { span ->
                            { local: Double ->
                                span.fraction(0.15 + (classIndex + (completed + local) / maxOf(1, directMethods + virtualMethods)) * 0.85 / maxOf(1, classCount))
                            }
                        }
                        // finishCalls runs for these facts even when code throws.
                        try {
                            code(codeOff, defended, progress)
                        } finally {
                            budget.finishCalls(defended)
                        }
                    }
                    // visited counts every method of the class, with or without code, so the
                    // progress slices stay even.
                    visited++
                    budget.progressV26?.fraction(0.15 + (classIndex + visited.toDouble() / maxOf(1, directMethods + virtualMethods)) * 0.85 / maxOf(1, classCount))
                }
            }
        }
    }

    /**
     * Reads a header pair: the count at p and the offset at p + 4. An empty table must have offset
     * zero. A non-empty one must start after the header on a 4-byte boundary, and its region is
     * then passed to bytes.table with width bytes per entry.
     */
    private fun table(p: Int, width: Int, cap: Int): Int {
        val count = bytes.offset(p)
        val offset = bytes.offset(p + 4)
        if (count > cap || count == 0 && offset != 0 || count > 0 && (offset < 112 || offset % 4 != 0)) {
            throw ScanProblemV25("$path: DEX tablo başlığı geçersiz.")
        }
        bytes.table(offset, count, width)
        return count
    }

    /**
     * Decodes the string at id from MUTF-8, the modified UTF-8 that DEX uses, through an LRU cache
     * bounded by textCacheLimit. A string too large for the cache budget is decoded again on every
     * call.
     */
    private fun text(id: Int): String {
        if (id !in 0 until stringCount) {
            throw ScanProblemV25("$path: DEX metin kimliği geçersiz.")
        }
        // A cache hit also moves the entry to the newest end of the access-ordered map.
        strings[id]?.let { return it }
        val p = bytes.offset(stringOff + id * 4)
        // String data must lie inside the data section; 108 is the data_off header field.
        if (p < bytes.offset(108)) {
            throw ScanProblemV25("$path: DEX metni yanlış bölümde.")
        }
        val c = CursorV25(bytes, p)
        val count = c.uleb()
        // The leading ULEB128 is the length in UTF-16 units. Each unit needs at least one byte,
        // and one more byte holds the terminating zero, so a count that cannot fit in the
        // remaining bytes fails before any allocation.
        if (count + 1L > c.end - c.pos) {
            throw ScanProblemV25("$path: DEX metin uzunluğu dosya boyutuyla uyuşmuyor.")
        }
        // Two bytes per UTF-16 char is the allocation estimate checked against
        // textAllocationLimit.
        val weight = count * 2L
        if (weight > textAllocationLimit) {
            throw ScanProblemV25("$path: DEX metninin tamamını çözmek için ayrılan bellek sınırına ulaşıldı.")
        }
        budget.check()
        // Decodes MUTF-8: one, two or three bytes per UTF-16 unit.
        val value = StringBuilder(count)
        for (i in 0 until count) {
            // Checks the budget once every 4096 characters of a long string.
            if ((i and 0xfff) == 0) {
                budget.check()
            }
            val first = bytes.u8(c.take(1))
            // A raw zero byte is not accepted here; it falls to the three-byte branch and fails
            // its pattern test.
            if (first in 1..127) {
                value.append(first.toChar())
            } else if ((first and 0xe0) == 192) {
                // Two-byte form 110xxxxx 10xxxxxx. It may encode U+0000 as 0xC0 0x80, as MUTF-8
                // requires, but values 1 to 127 must use the one-byte form.
                val second = bytes.u8(c.take(1))
                if ((second and 0xc0) != 128) {
                    throw ScanProblemV25("$path: DEX MUTF-8 metni geçersiz.")
                }
                val unit = ((first and 0x1f) shl 6) or (second and 0x3f)
                if (unit in 1..127) {
                    throw ScanProblemV25("$path: DEX MUTF-8 kodlaması geçersiz.")
                }
                value.append(unit.toChar())
            } else {
                // Three-byte form 1110xxxx. Leading bytes 0x80 to 0xBF and 0xF0 upward are
                // rejected, since MUTF-8 writes supplementary characters as two three-byte
                // surrogates.
                if ((first and 0xf0) != 224) {
                    throw ScanProblemV25("$path: DEX MUTF-8 metni geçersiz.")
                }
                val second = bytes.u8(c.take(1))
                val third = bytes.u8(c.take(1))
                val unit = ((first and 0xf) shl 12) or ((second and 0x3f) shl 6) or (third and 0x3f)
                // Values below 0x800 would fit a shorter form, so they are rejected as overlong.
                if ((second and 0xc0) != 128 || (third and 0xc0) != 128 || unit < 2048) {
                    throw ScanProblemV25("$path: DEX MUTF-8 kodlaması geçersiz.")
                }
                value.append(unit.toChar())
            }
        }
        // The string must end with a zero byte right after its declared units.
        if (bytes.u8(c.take(1)) != 0) {
            throw ScanProblemV25("$path: DEX metni sonlandırılmamış.")
        }
        budget.check()
        val decoded = value.toString()
        // Cache cost is two bytes per char plus 64 for the entry. Eviction subtracts the same
        // formula, since each decoded string has exactly count characters.
        val cacheWeight = weight + 64L
        if (cacheWeight <= textCacheLimit) {
            // Evicts the oldest cached strings until the new one fits.
            val oldest = strings.entries.iterator()
            // Eviction starts at the least recently used entry. A 1 MiB string arriving into a
            // full 8 MiB cache removes old entries until at least 1 MiB + 64 bytes are free.
            while (stringMemory + cacheWeight > textCacheLimit && oldest.hasNext()) {
                stringMemory -= oldest.next().value.length * 2L + 64L
                oldest.remove()
            }
            strings[id] = decoded
            stringMemory += cacheWeight
        }
        return decoded
    }

    /**
     * type_ids holds string ids; the descriptor must be non-empty and at most 4096 characters
     * long.
     */
    private fun type(id: Int): String {
        if (id !in 0 until typeCount) {
            throw ScanProblemV25("$path: DEX tür kimliği geçersiz.")
        }
        val value = text(bytes.offset(typeOff + id * 4))
        if (value.isEmpty() || value.length > 4096) {
            throw ScanProblemV25("$path: DEX tür metni sınırını aştı veya boş.")
        }
        return value
    }

    /**
     * The scoped key used for facts entries, calls and FLOW_CALL targets.
     */
    private fun key(r: Ref): String = r.key

    /**
     * Builds the Ref for a method id from method_id (class u16, proto u16, name u32) and proto_id
     * (shorty, return type, parameter list offset), then caches it. Parameter descriptors are
     * joined without separators, so (int, String) gives "ILjava/lang/String;".
     */
    private fun method(id: Int): Ref {
        if (id !in 0 until methodCount) {
            throw ScanProblemV25("$path: DEX çağrı hedefi geçersiz.")
        }
        methods[id]?.let { return it }
        val p = methodOff + id * 8
        val proto = bytes.u16(p + 2)
        if (proto >= protoCount) {
            throw ScanProblemV25("$path: DEX prototip kimliği geçersiz.")
        }
        val pp = protoOff + proto * 12
        val paramsOffset = bytes.offset(pp + 8)
        val params = if (paramsOffset == 0) {
            ""
        } else {
            // A type_list is a u32 size followed by u16 type ids; more than 255 parameters is
            // rejected.
            val count = bytes.offset(paramsOffset)
            if (count > 255) {
                throw ScanProblemV25("$path: DEX parametre sayısı geçersiz.")
            }
            bytes.table(paramsOffset + 4, count, 2)
            buildString {
                for (i in 0 until count) {
                    append(type(bytes.u16(paramsOffset + 4 + i * 2)))
                }
            }
        }
        // definedV29 is read from the bitset, which scan fills before any call to method.
        val ref = Ref(type(bytes.u16(p)), text(bytes.offset(p + 4)), params, type(bytes.offset(pp + 4)), scopeKey,
            definedMethodsV29.get(id))
        methods[id] = ref
        return ref
    }

    /**
     * Returns the length, in 16-bit code units, of the instruction at unit p. Payload
     * pseudo-instructions start with a zero opcode byte and a non-zero ident (0x100 packed-switch,
     * 0x200 sparse-switch, 0x300 fill-array-data) and must begin on an even unit. Unassigned
     * opcode values throw.
     */
    private fun width(p: Int, total: Int, base: Int): Int {
        val unit = b.u16(base + p * 2)
        val op = unit and 0xff
        if (op == 0 && unit != 0) {
            if (p % 2 != 0) throw ScanProblemV25("$path: DEX veri hizalaması geçersiz.")
            val n = when (unit) {
                0x100 -> {
                    b.range(base + p * 2, 8)
                    // Packed-switch payload: ident, size, a two-unit first key, then size two-unit
                    // targets; 3 targets give 4 + 6 = 10 units.
                    4L + b.u16(base + p * 2 + 2) * 2L
                }
                0x200 -> {
                    b.range(base + p * 2, 4)
                    // Sparse-switch payload: ident and size, then size keys and size targets of
                    // two units each; 3 cases give 2 + 12 = 14 units.
                    2L + b.u16(base + p * 2 + 2) * 4L
                }
                0x300 -> {
                    b.range(base + p * 2, 8)
                    val element = b.u16(base + p * 2 + 2)
                    if (element !in setOf(1, 2, 4, 8)) throw ScanProblemV25("$path: DEX dizi eleman boyutu geçersiz.")
                    // Fill-array-data payload: four header units, then element width × count bytes
                    // rounded up to whole units; five 2-byte elements give 4 + (10 + 1) / 2 = 9
                    // units.
                    4L + (element * b.u32(base + p * 2 + 4) + 1L) / 2L
                }
                else -> throw ScanProblemV25("$path: Bilinmeyen DEX veri talimatı.")
            }
            // The payload must end inside the code; total - p is the number of units left.
            if (n > total - p) throw ScanProblemV25("$path: Kesilmiş DEX veri talimatı.")
            return n.toInt()
        }
        return when (op) {
            // nop and every one-unit format, such as the 12x moves, const/4, move-result, return,
            // throw, goto and the unary and 2addr arithmetic.
            0 -> 1
            0x01, 0x04, 0x07,
            in 0x0a..0x12,
            0x1d, 0x1e, 0x21, 0x27, 0x28,
            in 0x7b..0x8f,
            in 0xb0..0xcf -> 1
            // Formats with one extra 16-bit unit, such as move/from16, const/16, const-string,
            // goto/16, the if tests, field access, cmp and the binary and literal arithmetic, plus
            // const-method-handle and const-method-type.
            0x02, 0x05, 0x08, 0x13, 0x15, 0x16,
            0x19, 0x1a, 0x1c, 0x1f, 0x20, 0x22, 0x23,
            0x29, in 0x2d..0x3d, in 0x44..0x6d,
            in 0x90..0xaf, in 0xd0..0xe2,
            0xfe, 0xff -> 2
            // Three-unit formats such as move/16, const, const-string/jumbo, goto/32, the
            // switches, fill-array-data, filled-new-array, every invoke kind and invoke-custom.
            0x03, 0x06, 0x09, 0x14, 0x17, 0x1b,
            in 0x24..0x26, in 0x2a..0x2c,
            in 0x6e..0x72, in 0x74..0x78, 0xfc, 0xfd -> 3
            // const-wide, with a 64-bit literal, takes five units.
            0x18 -> 5
            // invoke-polymorphic and its range form carry an extra proto index, making four units.
            0xfa, 0xfb -> 4
            else -> throw ScanProblemV25("$path: DEX opcode desteklenmiyor (0x${op.toString(16)}).")
        }
    }

    /**
     * Analyses one code_item. It finds instruction boundaries first, then branch edges and block
     * heads, then try ranges and handler targets. After that it runs indicatorsV45 in device-deep
     * mode, or one emitting pass over straight-line code, or it iterates block entry states to a
     * fixpoint and then replays each reached block once with emission on.
     */
    private fun code(start: Int, f: MethodFactsV25, progress: ((Double) -> Unit)? = null) {
        b.range(start, 16)
        // code_item header: registers_size at 0, ins_size at 2, tries_size at 6 and insns_size at
        // 12; the instructions start at 16.
        val registers = b.u16(start)
        val ins = b.u16(start + 2)
        val tries = b.u16(start + 6)
        val units = b.offset(start + 12)
        val base = start + 16
        // A method longer than maxMethodUnitsV45 stops the analysis with AntivixWorkLimitV45.
        budget.limits.maxMethodUnitsV45?.let { limit ->
            if (units > limit) throw AntivixWorkLimitV45("$path: Çok büyük bir metodun ayrıntılı incelemesi sınırlı kaldı.")
        }
        // Arguments occupy the top ins registers, so there can never be more of them than
        // registers.
        if (registers < ins) throw ScanProblemV25("$path: Metot register başlığı geçersiz.")
        b.table(base, units, 2)
        val starts = BitSet(units)
        var pc = 0
        // Pass one marks every instruction start in starts; branch targets and try bounds are
        // later checked against this set.
        while (pc < units) {
            budget.instruction()
            // This pass reports the first 20% of the method's progress, every 4096 units.
            if ((pc and 0xfff) == 0) progress?.invoke(pc * .2 / maxOf(1, units))
            val w = width(pc, units, base)
            if (w > units - pc) throw ScanProblemV25("$path: Kesilmiş DEX talimatı.")
            starts.set(pc)
            pc += w
        }
        // Sorted block heads; unit 0 starts the first block when there is any code.
        val heads = sortedSetOf<Int>()
        if (units > 0) heads.add(0)
        fun unit(p: Int): Int {
            if (p !in 0 until units) throw ScanProblemV25("$path: DEX talimat konumu geçersiz.")
            return b.u16(base + p * 2)
        }
        fun s32(p: Int) = unit(p) or (unit(p + 1) shl 16)
        // Start of the following instruction, or units at the end of the code.
        fun next(p: Int) = starts.nextSetBit(p + 1).takeIf { it >= 0 } ?: units
        // Validates a branch or handler target and registers it as a block head; a target in the
        // middle of an instruction is rejected.
        fun target(p: Long): Int {
            if (p !in 0..<units.toLong() || !starts.get(p.toInt())) throw ScanProblemV25("$path: DEX dal hedefi geçersiz.")
            heads.add(p.toInt())
            return p.toInt()
        }
        val branches = HashMap<Int, List<Int>>()
        pc = 0
        while (pc < units) {
            if ((pc and 0xfff) == 0) budget.check()
            val op = unit(pc) and 0xff
            val nx = next(pc)
            when {
                // goto holds a signed 8-bit offset in its high byte, relative to the goto itself;
                // unit 0xFE28 at pc 10 jumps to 8.
                op == 0x28 -> branches[pc] = listOf(target(pc + (unit(pc) shr 8).toByte().toLong()))
                // goto/16 and goto/32 take their signed offsets from the next one or two units.
                op == 0x29 -> branches[pc] = listOf(target(pc + unit(pc + 1).toShort().toLong()))
                op == 0x2a -> branches[pc] = listOf(target(pc + s32(pc + 1).toLong()))
                // if-test (0x32 to 0x37) and if-testz (0x38 to 0x3d) carry a 16-bit offset in the
                // second unit and also fall through to the next instruction.
                op in 0x32..0x3d -> branches[pc] = listOf(target(pc + unit(pc + 1).toShort().toLong())) +
                    if (nx < units) listOf(nx) else emptyList()
                // packed-switch and sparse-switch locate their payload with a 32-bit offset.
                // target also makes the payload a head, and the payload's ident must match the
                // opcode.
                op == 0x2b || op == 0x2c -> {
                    val payload = target(pc + s32(pc + 1).toLong())
                    if (unit(payload) != if (op == 0x2b) 0x100 else 0x200) throw ScanProblemV25("$path: DEX switch verisi uyuşmuyor.")
                    val n = unit(payload + 1)
                    // Targets follow the payload header. In a packed payload they come after
                    // ident, size and the two-unit first key (payload + 4). In a sparse payload
                    // they come after ident, size and n two-unit keys (payload + 2 + 2n). Offsets
                    // are relative to the switch instruction, not to the payload.
                    val tt = payload + if (op == 0x2b) 4 else 2 + n * 2
                    branches[pc] = (0 until n).map { target(pc + s32(tt + it * 2).toLong()) } +
                        if (nx < units) listOf(nx) else emptyList()
                }
                // fill-array-data only checks its payload ident; it records no branch, so control
                // falls through.
                op == 0x26 -> {
                    val payload = target(pc + s32(pc + 1).toLong())
                    if (unit(payload) != 0x300) throw ScanProblemV25("$path: DEX array verisi uyuşmuyor.")
                }
            }
            // The instruction after a return, throw or any branch starts a new block.
            if (op in 0x0e..0x11 || op == 0x27 || pc in branches) if (nx < units) heads.add(nx)
            pc = nx
        }
        val handlers = HashSet<Int>()
        // Try ranges keyed by start address, each with its exclusive end and handler addresses.
        val protectedRanges = TreeMap<Int, Pair<Int, List<Int>>>()
        if (tries > 0) {
            // The try_item array follows the instructions, with two bytes of padding when
            // insns_size is odd so that it stays 4-byte aligned.
            val t = base + units * 2 + if (units % 2 != 0) 2 else 0
            b.table(t, tries, 8)
            val encoded = t + tries * 8
            val c = CursorV25(b, encoded)
            // encoded_catch_handler_list begins with a ULEB128 handler count. Each try_item names
            // its handler by byte offset from the list start, which is what i records.
            val n = c.uleb()
            val offsets = HashMap<Int, List<Int>>()
            repeat(n) {
                val i = c.pos - encoded
                val list = mutableListOf<Int>()
                // A handler's SLEB128 size gives its number of typed catches; zero or a negative
                // size means a catch-all address follows. Size -2 gives two typed catches plus a
                // catch-all.
                val slebV27 = c.slebV27()
                // abs of Int.MIN_VALUE stays negative, so that size is rejected.
                if (slebV27 == Int.MIN_VALUE) throw ScanProblemV25("Geçersiz DEX yakalama sayısı.")
                repeat(kotlin.math.abs(slebV27)) { type(c.uleb()); list += target(c.uleb().toLong()) }
                if (slebV27 <= 0) list += target(c.uleb().toLong())
                handlers += list
                offsets[i] = list
            }
            repeat(tries) {
                val i = t + it * 8
                val offset = b.offset(i)
                val u16 = b.u16(i + 4)
                // Each try_item has start_addr (u32), insn_count (u16) and handler_off (u16). It
                // must cover at least one unit, start and end on instruction boundaries or at the
                // end of the code, and name a parsed handler.
                if (u16 == 0 || offset + u16.toLong() > units || !starts[offset] ||
                    offset + u16 < units && !starts[offset + u16] ||
                    !offsets.containsKey(b.u16(i + 6))
                ) throw ScanProblemV25("$path: DEX hata yakalama aralığı geçersiz.")
                // Ranges must arrive in ascending order without overlap: the range with the
                // largest start so far must end at or before this one begins.
                if (protectedRanges.lastEntry()?.value?.let { it.first > offset } == true) {
                    throw ScanProblemV25("$path: DEX hata yakalama aralıkları örtüşüyor.")
                }
                protectedRanges[offset] = Pair(offset + u16, offsets[b.u16(i + 6)]!!)
            }
        }
        // blocks is the sorted head list; a block runs from its head up to the next head.
        val blocks = heads.toList()
        val fieldSlotsV28 = HashMap<String, Int>()
        // In device-deep mode no taint analysis runs; the literal scan replaces it and progress
        // jumps to the end.
        if (budget.limits.deviceDeepV45) {
            indicatorsV45(f, registers, units, base, starts, heads)
            progress?.invoke(1.0)
            return
        }
        // Each field and receiver pair gets its own negative slot number.
        fun fieldSlotV28(id: Int, receiver: String): Int =
            fieldSlotsV28.getOrPut("$id|$receiver") { -fieldSlotsV28.size - 1 }
        // Entry states of the blocks reached so far, keyed by head; the queue plus the queued set
        // form a worklist without duplicate entries.
        val inputs = HashMap<Int, Map<Int, Value>>()
        val queue = ArrayDeque<Int>()
        val queued = HashSet<Int>()
        // Argument registers sit at the tail of registers_size; wide types take two slots.
        val initial = HashMap<Int, Value>()
        // The parameter list is read from the method key after the arrow, so a scope prefix does
        // not disturb it.
        val signature = f.key.substringAfter("->")
        val params = signature.substringAfter('(').substringBefore(')')
        var register = registers - ins
        var parameter = 0; var s = 0
        // An instance method has one more incoming register than its declared parameters need, and
        // that first slot is this. With params "Ljava/lang/String;J" (3 slots) and ins 4, this
        // sits in the first argument register, the String in the next and the long in the last
        // two.
        if (ins > parameterSlotsV27(params)) {
            initial[register] = Value(
                type = f.owner, token = "${f.key}:this", flow = setOf("P:0"),
                httpBodyV29 = if (networkChannelsV30(f.owner)) setOf("P:0:B") else emptySet(),
                httpTargetV29 = if (networkChannelsV30(f.owner)) setOf("P:0:T") else emptySet(),
                literalTokensV30 = if (literalChannelsV30(f.owner)) setOf("P:0:L") else emptySet(),
                objectTypesV30 = setOf("P:0:Y"),
            )
            register++
        }
        // Each parameter gets a value whose channel names use its register offset from the first
        // argument, not its ordinal. In a static method with params "JLjava/lang/String;", the
        // long is "P:0" and the String is "P:2", while the String's token still says p1.
        while (s < params.length) {
            val begin = s
            while (s < params.length && params[s] == '[') s++
            if (s >= params.length) throw ScanProblemV25("Geçersiz DEX parametre türü.")
            if (params[s] == 'L') { s = params.indexOf(';', s); if (s < 0) throw ScanProblemV25("Geçersiz DEX parametre türü."); s++ } else s++
            val t = params.substring(begin, s)
            // A descriptor list that needs more registers than the method declares is rejected.
            if (register >= registers) throw ScanProblemV25("DEX giriş register sayısı uyuşmuyor.")
            val p = parameter++
            initial[register] = Value(
                type = t,
                token = "${f.key}:p$p", flow = setOf("P:${register - (registers - ins)}"),
                httpBodyV29 = if (networkChannelsV30(t)) setOf("P:${register - (registers - ins)}:B") else emptySet(),
                httpTargetV29 = if (networkChannelsV30(t)) setOf("P:${register - (registers - ins)}:T") else emptySet(),
                literalTokensV30 = if (literalChannelsV30(t)) setOf("P:${register - (registers - ins)}:L") else emptySet(),
                objectTypesV30 = if (t.startsWith('L') || t.startsWith('[')) setOf("P:${register - (registers - ins)}:Y") else emptySet(),
                file = if (t == "Ljava/io/File;") "${f.key}:p$p" else "",
            )
            // The check uses the whole descriptor, so only J and D themselves take two registers;
            // arrays of them take one.
            register += if (t in wideNamesV41) 2 else 1
        }
        // Set only for the fixpoint run. execute calls it before each instruction, so a handler
        // receives the state as it was before the instruction that may throw.
        var exceptionEdge: ((Int, Map<Int, Value>) -> Unit)? = null
        // Shared by every execute call of this method, so the same event is never recorded twice
        // for this method.
        val emittedEventsV30 = hashSetOf<BehaviorEventV27>()
        // Field ids are only range-checked; the slot key uses the id itself, so fields are never
        // resolved to names.
        fun field(id: Int): Int {
            if (id !in 0 until fieldCountV27) throw ScanProblemV25("$path: DEX alan kimliği geçersiz.")
            return id
        }
        // Runs one block over a copy of its incoming registers and returns the registers at its end.
        // Moves, constants, fields and new objects are tracked. At each invoke the modelled
        // framework calls update the values, and a call into the app's own code gets a call token
        // whose arguments (FLOW_CALL/FLOW_ARG) and returned values (FLOW_RETURN) the flow solver
        // joins. Every other instruction that writes vA leaves it unknown.
        fun execute(from: Int, to: Int, incoming: Map<Int, Value>, emit: Boolean): Map<Int, Value> {
            // Works on a copy, because incoming maps are stored block states that enqueue shares
            // between heads.
            val state = HashMap(incoming)
            // Result of the last invoke, read by move-result; it is cleared after any instruction
            // that is not an invoke.
            var pending = unknown
            var pc = from
            while (pc < to) {
                if ((pc and 0xfff) == 0) budget.check()
                val u = unit(pc)
                val op = u and 0xff
                val a = u ushr 8
                // Only non-emitting runs report exception edges; the final pass uses the handler
                // states already joined.
                if (!emit) exceptionEdge?.invoke(pc, state)
                when (op) {
                    // move, move-wide and move-object in 12x form: vA is the low nibble of the
                    // high byte and vB its high nibble. For wide moves only the low register's
                    // value is copied.
                    0x01, 0x04, 0x07 -> put(a and 15, reg(u ushr 12, registers, state), registers, state)
                    // The from16 forms have an 8-bit destination and a 16-bit source in the next
                    // unit.
                    0x02, 0x05, 0x08 -> put(a, reg(unit(pc + 1), registers, state), registers, state)
                    0x03, 0x06, 0x09 -> put(unit(pc + 1), reg(unit(pc + 2), registers, state), registers, state)
                    // move-result, move-result-wide and move-result-object take the pending invoke
                    // result.
                    0x0a, 0x0b, 0x0c -> put(a, pending, registers, state)
                    // Each channel of the returned value becomes a FLOW_RETURN on that channel.
                    0x0f, 0x10, 0x11 -> if (emit) forEachChannelV41(reg(a, registers, state)) { channel, tokens ->
                        tokens.forEach { event(true, f, "FLOW_RETURN", it, "", pc, channel, emittedEventsV30) }
                    }
                    // const/4 keeps its 4-bit literal in the top nibble. Shifting left 16 and then
                    // arithmetically right 28 sign-extends it, so unit 0xF012 puts -1 into v0.
                    0x12 -> put(a and 15, Value(integer = (u shl 16 shr 28)), registers, state)
                    0x13 -> put(a, Value(integer = unit(pc + 1).toShort().toInt()), registers, state)
                    0x14 -> put(a, Value(integer = s32(pc + 1)), registers, state)
                    // const/high16 places its 16 bits in the top half of the int.
                    0x15 -> put(a, Value(integer = unit(pc + 1) shl 16), registers, state)
                    0x1a, 0x1b -> {
                        // const-string uses a 16-bit string index; the jumbo form uses a 32-bit
                        // one.
                        val text = text(if (op == 0x1a) unit(pc + 1) else s32(pc + 1))
                        if (emit) words(text, f)
                        // Strings over 4096 characters keep only their type, so no large literal
                        // is copied into tokens.
                        put(a, if (text.length > 4096) Value(type = "Ljava/lang/String;") else
                            Value(literal = text, type = "Ljava/lang/String;", literalTokensV30 = setOf("K:L:$text")), registers, state)
                    }
                    // const-class stores the descriptor in className, which the ComponentName
                    // model reads.
                    0x1c -> put(a, Value(type = "Ljava/lang/Class;", className = type(unit(pc + 1))), registers, state)
                    // A new object gets an identity token for its allocation site and its exact type.
                    0x22 -> type(unit(pc + 1)).let { t ->
                        put(a, Value(type = t, token = "${f.key}@$pc", objectTypesV30 = setOf("K:Y:$t")), registers, state)
                    }
                    // Fields live in negative slots, per field and receiver token (static fields
                    // use an empty receiver).
                    in 0x52..0x58 -> put(a and 15, state[fieldSlotV28(field(unit(pc + 1)), reg(u ushr 12, registers, state).token)] ?: unknown, registers, state)
                    in 0x60..0x66 -> put(a, state[fieldSlotV28(field(unit(pc + 1)), "")] ?: unknown, registers, state)
                    in 0x59..0x5f, in 0x67..0x6d -> {
                        // The iput and sput variants store into the same slots as iget and sget:
                        // iput's value register is the low nibble, sput's is the full high byte.
                        // Storing unknown deletes the slot.
                        val slot = if (op <= 0x5f) fieldSlotV28(field(unit(pc + 1)), reg(u ushr 12, registers, state).token) else fieldSlotV28(field(unit(pc + 1)), "")
                        val v = reg(if (op <= 0x5f) a and 15 else a, registers, state)
                        if (v == unknown) state.remove(slot) else state[slot] = v
                    }
                    in 0x6e..0x72, in 0x74..0x78, 0xfa, 0xfb -> {
                        // Range forms list consecutive registers; the other forms unpack up to
                        // five nibbles.
                        val ids = args(op in 0x74..0x78 || op == 0xfb, pc, u, ::unit)
                        val values = ids.map { reg(it, registers, state) }
                        budget.invoke()
                        val ref = method(unit(pc + 1))
                        // For calls on app subclasses, the owner is resolved to the nearest
                        // platform ancestor, so the models below match inherited framework
                        // methods.
                        val api = frameworkRef(ref)
                        // Evidence site text; each part is truncated so that one line stays
                        // bounded.
                        val site = "${path.take(240)}: ${f.key.take(320)}@$pc → ${api.signature.take(320)}"
                        val receiver = values.firstOrNull() ?: unknown
                        // merged folds the receiver together with the arguments. argsOnly drops
                        // values[0], except for invoke-static, which has no receiver.
                        val merged = mergeV27(values)
                        val argsOnly = if (op in staticOpcodesV41) merged else mergeV27(values.drop(1))
                        // Calls the models do not cover and that leave the platform are joined to
                        // their target by the flow solver; the call token stands for the result.
                        val call = "C:$pc"
                        // A call counts as an app call when its resolved owner is neither modelled
                        // nor under android, java, javax or dalvik.
                        val appCall = api.owner !in modeledOwnersV27 &&
                            listOf("Landroid/", "Ljava/", "Ljavax/", "Ldalvik/").none { api.owner.startsWith(it) }
                        // Void calls yield unknown. App calls yield a value named by the call
                        // token on each channel their return type allows. Other calls fall back to
                        // result, with the declared return type set.
                        val returned = when {
                            ref.returns == "V" -> unknown
                            appCall -> Value(
                                type = ref.returns, flow = setOf(call),
                                httpBodyV29 = if (networkChannelsV30(ref.returns)) setOf("$call:B") else emptySet(),
                                httpTargetV29 = if (networkChannelsV30(ref.returns)) setOf("$call:T") else emptySet(),
                                literalTokensV30 = if (literalChannelsV30(ref.returns)) setOf("$call:L") else emptySet(),
                                objectTypesV30 = if (ref.returns.startsWith('L') || ref.returns.startsWith('[')) setOf("$call:Y") else emptySet(),
                            )
                            else -> result(api, values, merged.tags).let { if (it == unknown) Value(type = ref.returns) else it.copy(type = ref.returns) }
                        }
                        // Mutable holders let the model helpers read the call offset and overwrite
                        // the pending result. The helpers run in a fixed order (sources, streams,
                        // HTTP, control, output), so a later helper's assignment replaces an
                        // earlier one.
                        val index = kotlin.jvm.internal.Ref.IntRef().also { it.element = pc }
                        val next = kotlin.jvm.internal.Ref.ObjectRef<Value>()
                        next.element = modelSourcesV41(api, ref, returned, emit, f, emittedEventsV30, ids, intArrayOf(pc), registers, state, values, receiver, merged, argsOnly, site) ?: returned
                        codeExecuteModelStreamsV41(next, f, index, registers, state, api, ref, ids, values, receiver, merged, argsOnly, site)
                        codeExecuteModelHttpV41(next, f, index, state, registers, emit, emittedEventsV30, api, ref, ids, values, receiver, merged, argsOnly, site)
                        codeExecuteModelControlV41(next, f, index, state, registers, emit, emittedEventsV30, api, ref, ids, values, receiver, merged, argsOnly, site)
                        modelOutputV41(emit, f, index, emittedEventsV30, api, ref, ids, values, receiver, merged, argsOnly, site)
                        if (emit) {
                            // Every invoke in the emitting pass adds its scoped callee key to the
                            // method's calls.
                            f.calls.add(key(ref))
                            // invoke-polymorphic on a constant method handle also reaches its target.
                            if (op >= 0xfa) receiver.handle?.let { f.calls.add(key(it)) }
                            // classify sees only the literal arguments. Any capability it finds
                            // also adds an evidence line, at most 12 per method.
                            val caps = classify(api, values)
                            f.caps.addAll(caps)
                            if (caps.isNotEmpty() && f.evidence.size < 12) {
                                f.evidence.add("${path.take(240)}: ${f.key.take(320)} → ${ref.signature.take(320)}")
                            }
                            // For app calls the solver gets a FLOW_CALL tying the call token to
                            // the callee key, plus a FLOW_ARG for each channel token of each
                            // argument slot. For example, slot 1 with token "K:L:x" at pc 12 gives
                            // a FLOW_ARG from "K:L:x" to "C:12", bound as "1:L". The flow channel
                            // uses the bare slot number.
                            if (appCall) {
                                event(true, f, "FLOW_CALL", ref.signature, key(ref), pc, call, emittedEventsV30)
                                values.forEachIndexed { slot, value ->
                                    forEachChannelV41(value) { channel, tokens ->
                                        tokens.forEach { event(true, f, "FLOW_ARG", it, call, pc, if (channel == "F") "$slot" else "$slot:$channel", emittedEventsV30) }
                                    }
                                }
                            }
                        }
                        // Only the helpers' final value is visible to a following move-result.
                        pending = next.element
                    }
                    0xfc, 0xfd -> {
                        // invoke-custom: the call site's method targets are recorded as calls, and
                        // the argument values are used only by the concatenation model.
                        val site = callSite(unit(pc + 1))
                        val values = args(op == 0xfd, pc, u, ::unit).map { reg(it, registers, state) }
                        budget.invoke()
                        if (emit) site.second.forEach { f.calls.add(key(it)) }
                        // A bootstrap other than lambda or string concatenation leaves the target
                        // unknown, which is noted in partial.
                        if (emit && site.first == "UNKNOWN") partial += "$path: Dinamik çağrı hedefi sınırlı incelendi."
                        // String concatenation carries the taint of every part.
                        pending = if (site.first == "CONCAT") mergeV27(values).copy(type = "Ljava/lang/String;") else unknown
                    }
                    // const-method-handle keeps the referenced method, so an invoke-polymorphic on
                    // it can add its target.
                    0xfe -> put(a, Value(handle = handle(unit(pc + 1)), type = "Ljava/lang/invoke/MethodHandle;"), registers, state)
                    // Instructions whose result the models ignore clear their destination. vA is a
                    // nibble for instance-of, array-length and new-array; check-cast keeps the
                    // value and only updates its type. Unary and 2addr arithmetic clear the vA
                    // nibble, binary and lit8 operations an 8-bit vA, and the lit16 forms (0xd0 to
                    // 0xd7) a nibble.
                    0x0d, 0x16, 0x17, 0x18, 0x19, 0x1f, 0x20, 0x21, 0x23, in 0x2d..0x31, in 0x44..0x4a, 0xff ->
                        if (op == 0x1f) put(a, reg(a, registers, state).copy(type = type(unit(pc + 1))), registers, state)
                        else state.remove(if (op == 0x20 || op == 0x21 || op == 0x23) a and 15 else a)
                    in 0x7b..0x8f, in 0xb0..0xcf -> state.remove(a and 15)
                    in 0x90..0xaf, in 0xd0..0xe2 -> state.remove(if (op in 0xd0..0xd7) a and 15 else a)
                }
                // The pending result survives only into the next instruction, unless this
                // instruction is itself an invoke.
                if (op !in 0x6e..0x78 && op !in 0xfa..0xfd) pending = unknown
                // Instructions not matched above, such as branches, returns, array stores and
                // monitors, leave the state unchanged.
                pc = next(pc)
            }
            return state
        }
        // Straight-line code without handlers needs no fixpoint; one emitting pass over the whole
        // method is enough.
        if (blocks.size == 1 && handlers.isEmpty()) {
            execute(0, units, initial, true)
            progress?.invoke(1.0)
            return
        }
        // Handlers of the try range covering pc receive the state as it was before that
        // instruction.
        exceptionEdge = { pc, state -> protectedRangeLambda(protectedRanges, inputs, queued, queue, pc, state) }
        if (units > 0) enqueue(inputs, queued, queue, 0, initial)
        // Blocks are re-run until no entry state changes; enqueue puts a head back only when its
        // joined state is a different map object.
        while (queue.isNotEmpty()) {
            budget.check()
            val head = queue.removeFirst(); queued.remove(head)
            // Every queued head is a branch target, a fall-through head or a handler, so
            // binarySearch finds it in blocks.
            val index = blocks.binarySearch(head)
            val end = blocks.getOrNull(index + 1) ?: units
            val incoming = inputs[head]!!
            val output = execute(head, end, incoming, false)
            // Start of the last instruction before end; its opcode decides the successors.
            val last = starts.previousSetBit(end - 1)
            if (last >= head) {
                val op = unit(last) and 0xff
                // Recorded branches take precedence. Otherwise the block falls through to end,
                // unless its last instruction returns, throws or is a payload (zero opcode with a
                // non-zero ident), or the code ends there.
                for (successor in branches[last] ?: if (op !in 0x0e..0x11 && op != 0x27 &&
                        (op != 0 || unit(last) == 0) && end < units
                    ) listOf(end) else emptyList()) enqueue(inputs, queued, queue, successor, output)
            }
        }
        // Emitting pass in address order over the final entry states. Blocks never reached have no
        // state and emit nothing. Progress runs from 20% to 100%.
        for (head in blocks) {
            val incoming = inputs[head] ?: continue
            val index = blocks.binarySearch(head)
            val end = blocks.getOrNull(index + 1) ?: units
            execute(head, end, incoming, true)
            progress?.invoke(.2 + head * .8 / maxOf(1, units))
        }
    }

    /**
     * Reads a register after a range check; an absent entry means unknown.
     */
    private fun reg(n: Int, registers: Int, state: HashMap<Int, Value>): Value {
        if (n !in 0 until registers) throw ScanProblemV25("$path: DEX register konumu geçersiz.")
        return state[n] ?: unknown
    }

    /**
     * Stores unknown by removing the register, so the maps hold only informative values.
     */
    private fun put(n: Int, v: Value, registers: Int, state: HashMap<Int, Value>) {
        if (n !in 0 until registers) throw ScanProblemV25("$path: DEX register konumu geçersiz.")
        if (v == unknown) state.remove(n) else state[n] = v
    }

    // Writes the new value to every register that shares the same object token.
    private fun mutate(
        state: HashMap<Int, Value>,
        registers: Int,
        id: Int,
        v: Value
    ) {
        // An empty token means the object has no identity, so only id itself is updated. Otherwise
        // every register and field slot with the same token gets v: if r2, r5 and slot -1 all hold
        // token "<key>@4", all three change. Negative slots are written directly, because put
        // rejects them.
        val token = reg(id, registers, state).token
        if (token.isNotEmpty()) {
            state.keys
                .filter { state[it]?.token == token }
                .forEach { victim ->
                    if (victim < 0) state[victim] = v else put(victim, v, registers, state)
                }
        }
        put(id, v, registers, state)
    }

    /**
     * Records each distinct event once, and only in emitting runs; the location is the path, the
     * method key and the code unit offset.
     */
    private fun event(
        emit: Boolean,
        f: MethodFactsV25,
        kind: String,
        origin: String,
        target: String,
        offset: Int,
        binding: String = "",
        emittedEventsV30: HashSet<BehaviorEventV27>
    ) {
        if (!emit) return
        val event = BehaviorEventV27(kind, origin, target, "$path: ${f.key}@$offset", binding)
        if (emittedEventsV30.add(event)) f.behaviorV27.add(event)
    }

    /**
     * Turns a value used as a URL into endpoint markers. A fully known literal that
     * AntivixFlowV28.networkUrlV30 accepts becomes "S:NET:" plus the site and the URL, and a
     * rejected literal yields nothing. Otherwise each literal token is linked to the symbol
     * "D:offset:T" by a FLOW_ENDPOINT or FLOW_HTTP_ENDPOINT event, and that symbol is returned so
     * later sends can name it.
     */
    private fun endpoint(
        value: Value,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        httpOnly: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Set<String> {
        exactLiteralV30(value)?.let { url ->
            return if (AntivixFlowV28.networkUrlV30(url, httpOnly)) {
                setOf("S:NET:$site | $url")
            } else {
                emptySet()
            }
        }
        // A value with no literal tokens has no known text, so it yields no endpoint.
        if (value.literalTokensV30.isEmpty()) return emptySet()
        val symbol = "D:$offset:T"
        value.literalTokensV30.forEach { text ->
            event(
                emit,
                f,
                if (httpOnly) "FLOW_HTTP_ENDPOINT" else "FLOW_ENDPOINT",
                text,
                symbol,
                offset,
                site,
                emittedEventsV30
            )
        }
        return setOf(symbol)
    }

    /**
     * Same scheme as endpoint, applied to socket host names; they are checked with socketHostV30
     * and reported as FLOW_SOCKET_ENDPOINT.
     */
    private fun socketEndpoint(
        value: Value,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Set<String> {
        exactLiteralV30(value)?.let { host ->
            return if (AntivixFlowV28.socketHostV30(host)) {
                setOf("S:NET:$site | $host")
            } else {
                emptySet()
            }
        }
        if (value.literalTokensV30.isEmpty()) return emptySet()
        val symbol = "D:$offset:T"
        value.literalTokensV30.forEach { text ->
            event(emit, f, "FLOW_SOCKET_ENDPOINT", text, symbol, offset, site, emittedEventsV30)
        }
        return setOf(symbol)
    }

    /**
     * Builds the value read from a connection or HTTP response. Each target is linked to
     * "D:offset:R" by FLOW_REMOTE_SOURCE. The REMOTE tag 16 and the site as origin are set only
     * when every target is a concrete "S:NET:" endpoint, so targets {"S:NET:x", "D:4:T"} give flow
     * only and no tag.
     */
    private fun remote(
        targets: Set<String>,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        type: String,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Value {
        if (targets.isEmpty()) return Value(type = type)
        val symbol = "D:$offset:R"
        targets.forEach { target ->
            event(emit, f, "FLOW_REMOTE_SOURCE", target, symbol, offset, site, emittedEventsV30)
        }
        val network = targets.all { it.startsWith("S:NET:") }
        return Value(
            tags = if (network) 16 else 0,
            type = type,
            origins = if (network) setOf(site) else emptySet(),
            flow = setOf(symbol)
        )
    }

    /**
     * Models calls that produce sensitive data or network endpoints. It starts from the pending
     * result and returns a replacement, or, for constructors and socket connects, changes the
     * receiver in place through mutate. values[0] is the receiver, so the first argument is
     * values[1].
     */
    private fun modelSourcesV41(
        api: Ref,
        ref: Ref,
        pending: Value?,
        emit: Boolean,
        f: MethodFactsV25,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        params: List<Int>,
        pc: IntArray,
        registers: Int,
        state: HashMap<Int, Value>,
        values: List<Value>,
        target: Value,
        invokeState: Value,
        targetOnly: Value,
        site: String
    ): Value? {
        var current = pending
        val owner = api.owner
        val name = api.name
        // A query on a content URI whose exact text privateUriV30 classifies becomes an SMS,
        // contacts or calls source. Other literal URI tokens become a symbolic "D:pc:U" source,
        // linked to each token by a FLOW_URI_SOURCE event.
        if (
            owner == "Landroid/content/ContentResolver;" &&
            name == "query"
        ) {
            // Any query first gets a fresh typed value, which drops the fallback result.
            current = Value(type = api.returns)
            val uri = values.getOrElse(1) { unknown }
            val exactUri = exactLiteralV30(uri)
            // The category is mapped to the SMS (1), CONTACTS (4) and CALLS (32) tag bits.
            val tag = when (exactUri?.let { AntivixFlowV28.privateUriV30(it) }) {
                "SMS" -> 1
                "CONTACTS" -> 4
                "CALLS" -> 32
                else -> 0
            }
            if (tag != 0) {
                val category = when (tag) {
                    1 -> "SMS"
                    4 -> "CONTACTS"
                    else -> "CALLS"
                }
                current = codeExecuteModelSourcesV41Source(api, site, tag, category)
            } else if (uri.literalTokensV30.isNotEmpty()) {
                val token = "D:${pc[0]}:U"
                uri.literalTokensV30.forEach { literal ->
                    event(emit, f, "FLOW_URI_SOURCE", literal, token, pc[0], site, emittedEventsV30)
                }
                current = Value(type = api.returns, flow = setOf(token))
            }
        }
        when {
            owner == "Landroid/database/Cursor;" && name in setOf(
                "getString",
                "getBlob"
            ) -> {
                // Cursor reads copy the cursor's value, so the query's source follows the
                // extracted column. The token is dropped so the string does not alias the cursor.
                current = target.copy(
                    type = api.returns,
                    token = ""
                )
            }

            // Message bodies, accessibility text and coordinates become sources, each with its own
            // tag and a flow token naming the site.
            owner == "Landroid/telephony/SmsMessage;" && name in setOf(
                "getMessageBody",
                "getDisplayMessageBody"
            ) ->
                current = codeExecuteModelSourcesV41Source(api, site, 1, "SMS")

            owner == "Landroid/view/accessibility/AccessibilityNodeInfo;" &&
                name in setOf("getText", "getContentDescription") ->
                current = codeExecuteModelSourcesV41Source(api, site, 2, "SCREEN")

            owner == "Landroid/view/accessibility/AccessibilityEvent;" &&
                name in setOf("getText", "getContentDescription") ->
                current = codeExecuteModelSourcesV41Source(api, site, 2, "SCREEN")

            owner == "Landroid/location/Location;" &&
                name in setOf("getLatitude", "getLongitude") ->
                current = codeExecuteModelSourcesV41Source(api, site, 64, "LOCATION")

            owner == "Ljava/net/URL;" && name == "<init>" -> {
                // Rebuilds the URL from literal parts where the constructor takes them separately.
                val source = when (api.params) {
                    "Ljava/lang/String;" -> values.getOrElse(1) { unknown }
                    "Ljava/net/URL;Ljava/lang/String;" -> values.getOrElse(2) { unknown }
                    "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;",
                    "Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;" -> {
                        val protocol = values.getOrNull(1)?.let(::exactLiteralV30)
                        val host = values.getOrNull(2)?.let(::exactLiteralV30)
                        val file = values.lastOrNull()?.let(::exactLiteralV30)
                        // The port is taken only from the overload with an int parameter; an
                        // unknown integer leaves it out.
                        val port = if (api.params.contains(";I")) {
                            values.getOrNull(3)?.integer?.let { ":$it" } ?: ""
                        } else {
                            ""
                        }
                        if (
                            protocol != null &&
                            host != null &&
                            file != null
                        ) {
                            val url = "$protocol://$host$port$file"
                            Value(
                                literal = url,
                                literalTokensV30 = setOf("K:L:$url")
                            )
                        } else {
                            unknown
                        }
                    }
                    else -> unknown
                }
                // The new URL in the receiver register gets the endpoint markers from endpoint and
                // the source's literal tokens.
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(
                        httpTargetV29 = endpoint(
                            source,
                            pc[0],
                            emit,
                            f,
                            site,
                            false,
                            emittedEventsV30
                        ),
                        literalTokensV30 = source.literalTokensV30
                    )
                )
            }

            // The connection inherits the URL's channels, with a new token for this call site.
            owner == "Ljava/net/URL;" && name == "openConnection" ->
                current = target.copy(type = api.returns, token = f.key + "@" + pc[0])

            // URI.create takes the string as its first value; the constructor's string follows the
            // receiver.
            owner == "Ljava/net/URI;" &&
                name in setOf("create", "<init>") -> {
                val source = values.getOrElse(if (name == "create") 0 else 1) {
                    unknown
                }
                if (name == "create") {
                    current = source.copy(type = api.returns)
                } else {
                    mutate(
                        state,
                        registers,
                        params[0],
                        target.copy(literalTokensV30 = source.literalTokensV30)
                    )
                }
            }

            // toURL runs endpoint again on the URI's literal tokens.
            owner == "Ljava/net/URI;" && name == "toURL" ->
                current = target.copy(
                    type = api.returns,
                    token = f.key + "@" + pc[0],
                    httpTargetV29 = endpoint(
                        target,
                        pc[0],
                        emit,
                        f,
                        site,
                        false,
                        emittedEventsV30
                    )
                )

            // InetAddress.getByName carries its host through socketEndpoint into the target
            // channel.
            owner == "Ljava/net/InetAddress;" && name == "getByName" ->
                current = Value(
                    type = api.returns,
                    httpTargetV29 = socketEndpoint(
                        values.firstOrNull() ?: unknown,
                        pc[0],
                        emit,
                        f,
                        site,
                        emittedEventsV30
                    )
                )

            owner in setOf("Ljava/net/Socket;", "Ljava/net/InetSocketAddress;") &&
                name == "<init>" && api.params.startsWith("Ljava/lang/String;I") -> {
                // A known port outside 0 to 65535 drops the target; an unknown port keeps it.
                val port = values.getOrNull(2)?.integer
                val socketTarget = if (port == null || port in 0..65535) {
                    socketEndpoint(
                        values.getOrElse(1) { unknown },
                        pc[0],
                        emit,
                        f,
                        site,
                        emittedEventsV30
                    )
                } else {
                    emptySet()
                }
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = socketTarget)
                )
            }

            owner in setOf("Ljava/net/Socket;", "Ljava/net/InetSocketAddress;") &&
                name == "<init>" && api.params.startsWith("Ljava/net/InetAddress;I") -> {
                val port = values.getOrNull(2)?.integer
                val socketTarget = if (port == null || port in 0..65535) {
                    // An InetAddress argument already carries its own target set.
                    values.getOrNull(1)?.httpTargetV29 ?: emptySet()
                } else {
                    emptySet()
                }
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = socketTarget)
                )
            }

            // connect takes the target of its address argument, and close clears it.
            owner in setOf("Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;") &&
                name == "connect" ->
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(
                        httpTargetV29 = values.getOrNull(1)?.httpTargetV29 ?: emptySet()
                    )
                )

            owner in setOf("Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;") &&
                name == "close" ->
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = emptySet())
                )

            // Stream readers on network types become remote sources typed as InputStream.
            owner in networkOwnersV30 && name in setOf("getInputStream", "openStream") ->
                current = remote(
                    target.httpTargetV29,
                    pc[0],
                    emit,
                    f,
                    site,
                    "Ljava/io/InputStream;",
                    emittedEventsV30
                )

            // The output stream's flow is the connection's target set, so a later write links its
            // data to that endpoint. The NET tag 8 marks a concrete endpoint, while symbolic
            // targets (P:, C:, D:) only set possibleNetworkV30.
            owner in networkOwnersV30 && name == "getOutputStream" -> {
                val network = target.httpTargetV29.any { it.startsWith("S:NET:") }
                current = Value(
                    tags = if (network) 8 else 0,
                    type = api.returns,
                    flow = target.httpTargetV29,
                    possibleNetworkV30 = target.httpTargetV29.any { endpoint ->
                        endpoint.startsWith("P:") ||
                            endpoint.startsWith("C:") || endpoint.startsWith("D:")
                    }
                )
            }

        }
        return current
    }

    /**
     * Builds a source value with one tag bit, the site as origin and a flow token
     * "S:<category>:<site>".
     */
    private fun codeExecuteModelSourcesV41Source(
        api: Ref,
        site: String,
        tags: Int,
        category: String
    ): Value {
        return Value(
            tags = tags,
            type = api.returns,
            origins = setOf(site),
            flow = setOf("S:"+category+":"+site)
        )
    }

    /**
     * Models common library calls on the taint state. ids[0] and values[0] are the receiver, and
     * index 1 is the first argument. Results meant for the return register go into pending; calls
     * that change an object in place rewrite its register through mutate.
     */
    private fun codeExecuteModelStreamsV41(
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        f: MethodFactsV25,
        p: kotlin.jvm.internal.Ref.IntRef,
        registers: Int,
        state: HashMap<Int, Value>,
        api: Ref,
        ref: Ref,
        ids: List<Int>,
        values: List<Value>,
        receiver: Value,
        merged: Value,
        argsOnly: Value,
        site: String
    ) {
        val o = api.owner
        val n = api.name

        // Reads from a stream that carries a tag or flow pass it on. read with arguments taints
        // the buffer register; read without arguments, readAllBytes and readUTF give the taint to
        // the result.
        if (o in setOf("Ljava/io/InputStream;", "Ljava/io/FileInputStream;", "Ljava/io/BufferedInputStream;",
                "Ljava/io/DataInputStream;") && n in setOf("read", "readAllBytes", "readUTF") &&
            (receiver.tags != 0 || receiver.flow.isNotEmpty())) {
            if (n == "read" && ids.size != 1) {
                if (ids.size > 1)
                    mutate(
                        state,
                        registers,
                        ids[1],
                        reg(
                            ids[1],
                            registers,
                            state
                        ).copy(
                            tags = receiver.tags,
                            origins = receiver.origins,
                            flow = receiver.flow,
                            file = receiver.file
                        )
                    )
            } else pending.element =
                receiver.copy(type = api.returns, token = "")
        }
        if (o in setOf("Ljava/io/BufferedReader;", "Ljava/io/Reader;") &&
            n in setOf("readLine", "read")) pending.element =
            receiver.copy(type = api.returns, token = "")
        // A String built from a buffer takes the arguments' taint and the first argument's literal
        // tokens.
        if (o == "Ljava/lang/String;" && n == "<init>" && ids.size > 1)
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(
                    tags = argsOnly.tags,
                    origins = argsOnly.origins,
                    flow = argsOnly.flow,
                    literalTokensV30 = values.getOrNull(1)?.literalTokensV30 ?: emptySet()
                )
            )
        // Wrapper constructors copy the wrapped stream's taint, flow, file and possibleNetworkV30
        // into the new wrapper, so a PrintWriter around a network stream still counts as network
        // output.
        if (n == "<init>" && o in setOf("Ljava/io/InputStreamReader;", "Ljava/io/BufferedReader;",
                "Ljava/io/BufferedInputStream;", "Ljava/io/DataInputStream;",
                "Ljava/io/BufferedOutputStream;", "Ljava/io/DataOutputStream;",
                "Ljava/io/OutputStreamWriter;", "Ljava/io/PrintWriter;", "Ljava/io/PrintStream;"))
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(
                    tags = argsOnly.tags,
                    origins = argsOnly.origins,
                    flow = argsOnly.flow,
                    file = argsOnly.file,
                    possibleNetworkV30 = argsOnly.possibleNetworkV30
                )
            )
        // A File's identity is its allocation token from new-instance, which becomes its file id.
        if (o == "Ljava/io/File;" && n == "<init>")
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(file = receiver.token)
            )
        // Opening a file stream adds the FILE tag 128, a FILE source and the id of the File
        // argument; a path given as a string has no file id.
        if (o == "Ljava/io/FileInputStream;" && n == "<init>")
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(
                    tags = 128,
                    origins = setOf(site),
                    flow = setOf("S:FILE:$site"),
                    file = values.getOrNull(1)?.file ?: ""
                )
            )
        // The output stream remembers which File it writes to.
        if (o == "Ljava/io/FileOutputStream;" && n == "<init>")
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(file = values.getOrNull(1)?.file ?: "")
            )
        // getInstance gives each Cipher a token for its call site, so init can update it through
        // mutate.
        if (o == "Ljavax/crypto/Cipher;" && n == "getInstance")
            pending.element =
                Value(
                    token = "${f.key}@${p.element}",
                    type = o
                )
        // The first init argument, the operation mode, is stored in integer.
        if (o == "Ljavax/crypto/Cipher;" && n == "init")
            mutate(
                state,
                registers,
                ids[0],
                receiver.copy(integer = values.getOrNull(1)?.integer)
            )
        // Encrypted or decrypted output keeps the input's taint and flow and adds this site as an
        // origin.
        if (o == "Ljavax/crypto/Cipher;" && n in setOf("doFinal", "update"))
            pending.element =
                argsOnly.copy(
                    // a cipher initialised with mode 1 (encrypt) adds tag 256
                    tags = argsOnly.tags or
                        if (receiver.integer == 1) 256 else 0,
                    origins = argsOnly.origins + site,
                    flow = argsOnly.flow
                )
        // String methods return the merged taint of receiver and arguments. append keeps the
        // builder token, so the result aliases the builder.
        if (o in stringOwnersV41 && n in stringMethodsV41)
            pending.element =
                merged.copy(
                    type = api.returns,
                    token = if (n == "append")
                        receiver.token
                    else
                        ""
                )
        // concat keeps a literal only when both sides are exact literals: "ab" and "cd" give
        // "K:L:abcd".
        if (o == "Ljava/lang/String;" && n == "concat") {
            val left = exactLiteralV30(receiver)
            val right = values.getOrNull(1)?.let { exactLiteralV30(it) }
            pending.element = pending.element.copy(
                literalTokensV30 =
                    if (left != null && right != null)
                        setOf("K:L:"+left+right)
                    else
                        emptySet()
            )
        }
        // substring of a known literal with known, valid bounds: "abcdef" with 1 and 3 gives "bc",
        // and with only 2 it runs to the end, giving "cdef". In every other case the literal
        // tokens are cleared.
        if (o == "Ljava/lang/String;" && n == "substring") {
            val text = exactLiteralV30(receiver)
            val begin = values.getOrNull(1)?.integer
            val end = if (values.size > 2) values[2].integer else text?.length
            val changed =
                if (
                    text != null &&
                    begin != null &&
                    end != null &&
                    begin >= 0 &&
                    end >= begin &&
                    end <= text.length
                )
                    text.substring(begin, end)
                else
                    null
            pending.element = pending.element.copy(
                literalTokensV30 =
                    if (changed != null)
                        setOf("K:L:"+changed)
                    else
                        emptySet()
            )
        }
        // Tracks builder text while every part is literal. new StringBuilder() starts at "",
        // append("a") then append("b") gives "K:L:ab", and appending unknown text clears the
        // tokens. Appending to an empty builder, or constructing one from a String or
        // CharSequence, carries the argument's tokens even when they are symbolic.
        if (o in setOf("Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;") &&
            n in setOf("append", "<init>")) {
            val argument = values.getOrNull(1)
            val before = if (n == "<init>")
                ""
            else
                exactLiteralV30(receiver)
            val value = argument?.let { exactLiteralV30(it) }
            val text = if (argument == null)
                before
            else if (before != null && value != null)
                before + value
            else
                null
            val tokens = if (text != null)
                setOf("K:L:"+text)
            else if (n == "<init>" && api.params in setOf("Ljava/lang/String;", "Ljava/lang/CharSequence;"))
                argument?.literalTokensV30 ?: emptySet()
            else if (n == "append" && before == "")
                argument?.literalTokensV30 ?: emptySet()
            else
                emptySet()
            // The builder takes the merged taint and literal text of receiver and argument.
            val updated = receiver.copy(
                literal = merged.literal,
                tags = merged.tags,
                origins = merged.origins,
                flow = merged.flow,
                literalTokensV30 = tokens
            )
            mutate(state, registers, ids[0], updated)
            if (n == "append")
                pending.element = updated
        }
        // Base64 keeps the taint but clears literal tokens, since the encoded text differs from
        // the input.
        if (o == "Landroid/util/Base64;" &&
            n in setOf("encode", "encodeToString", "decode"))
            pending.element =
                merged.copy(type = api.returns, token = "", literalTokensV30 = emptySet())
        // JSON put and the constructors merge into the receiver; put and append also return the
        // updated object.
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n in setOf("put", "append", "<init>")) {
            val updated = receiver.copy(tags = merged.tags, origins = merged.origins, flow = merged.flow)
            mutate(state, registers, ids[0], updated)
            if (n != "<init>")
                pending.element = updated
        }
        // JSON toString and the getters hand the whole object's taint to the result, without a
        // token.
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n == "toString")
            pending.element =
                receiver.copy(type = "Ljava/lang/String;", token = "", literalTokensV30 = emptySet())
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n in setOf(
                "get", "opt", "getString", "optString", "getJSONObject", "optJSONObject",
                "getJSONArray", "optJSONArray", "getInt", "optInt", "getLong", "optLong",
                "getBoolean", "optBoolean"
            ))
            pending.element =
                receiver.copy(type = api.returns, token = "")
        // Collections hold one merged taint for all their elements: add and put merge into the
        // receiver, clear empties it, and the readers return it.
        if (o in collectionOwnersV29) {
            if (n in setOf("add", "addAll", "put", "putAll", "<init>"))
                mutate(
                    state,
                    registers,
                    ids[0],
                    receiver.copy(tags = merged.tags, origins = merged.origins, flow = merged.flow)
                )
            if (n == "clear")
                mutate(
                    state,
                    registers,
                    ids[0],
                    receiver.copy(tags = 0, origins = emptySet(), flow = emptySet())
                )
            if (n in setOf("get", "toArray", "toString", "iterator", "next", "values"))
                pending.element =
                    receiver.copy(type = api.returns, token = "", literalTokensV30 = emptySet())
        }
        // Number conversions pass the merged taint through.
        if (o in setOf("Ljava/lang/Integer;", "Ljava/lang/Long;", "Ljava/lang/Double;", "Ljava/lang/Float;") &&
            n in setOf("toString", "valueOf", "parseInt", "parseLong", "parseDouble", "parseFloat"))
            pending.element =
                merged.copy(type = api.returns, token = "")
    }

    /**
     * Models okhttp3 request building and execution, SMS sending, broadcast aborting and
     * accessibility actions. Results go into pending, changed receivers go through mutate, and
     * events go through event.
     */
    private fun codeExecuteModelHttpV41(
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        facts: MethodFactsV25,
        index: kotlin.jvm.internal.Ref.IntRef,
        state: HashMap<Int, Value>,
        registers: Int,
        emit: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        api: Ref,
        ref: Ref,
        ids: List<Int>,
        values: List<Value>,
        receiver: Value,
        merged: Value,
        argsOnly: Value,
        site: String
    ) {
        val o = api.owner
        val n = api.name
        // RequestBody.create carries the merged taint of every value, including the companion
        // receiver when there is one.
        if (o in setOf("Lokhttp3/RequestBody;", "Lokhttp3/RequestBody\$Companion;") && n == "create") {
            pending.element =
                merged.copy(type = "Lokhttp3/RequestBody;", token = "")
        }
        // Form and multipart builders merge each added part into the builder and return it for
        // chaining.
        if (
            o in setOf("Lokhttp3/FormBody\$Builder;", "Lokhttp3/MultipartBody\$Builder;") &&
            n in setOf("add", "addEncoded", "addPart", "addFormDataPart")
        ) {
            val v =
                receiver.copy(
                    tags = merged.tags,
                    origins = merged.origins,
                    flow = merged.flow
                )
            mutate(state, registers, ids[0], v)
            pending.element = v
        }
        if (o in setOf("Lokhttp3/FormBody\$Builder;", "Lokhttp3/MultipartBody\$Builder;") && n == "build") {
            pending.element =
                receiver.copy(type = api.returns, token = "")
        }
        if (o == "Lokhttp3/HttpUrl;" && n in setOf("parse", "get")) {
            pending.element =
                merged.copy(type = api.returns)
        }
        // Request.Builder state. url sets the HTTP target through endpoint in HTTP-only mode.
        // post, put, patch and delete set the body to the RequestBody's flow, and method(name,
        // body) takes its second argument. get and head clear the body, and the copy constructor
        // takes both channels from a Request.
        if (o == "Lokhttp3/Request\$Builder;") {
            var v: Value? = null
            if (n == "url") {
                v =
                    receiver.copy(
                        httpTargetV29 = endpoint(values.getOrNull(1) ?: unknown, index.element, emit, facts, site, true, emittedEventsV30)
                    )
            }
            if (n in setOf("post", "put", "patch", "delete")) {
                v = receiver.copy(httpBodyV29 = values.getOrNull(1)?.flow ?: emptySet())
            }
            if (n == "method") {
                v = receiver.copy(httpBodyV29 = values.getOrNull(2)?.flow ?: emptySet())
            }
            if (n in setOf("get", "head")) {
                v = receiver.copy(httpBodyV29 = emptySet())
            }
            if (n == "<init>" && values.getOrNull(1)?.type == "Lokhttp3/Request;") {
                v =
                    receiver.copy(
                        httpBodyV29 = values[1].httpBodyV29,
                        httpTargetV29 = values[1].httpTargetV29
                    )
            }
            if (v != null) {
                mutate(state, registers, ids[0], v)
                pending.element = v
            }
            // build returns a Request with a new token, keeping the body and the target.
            if (n == "build") {
                pending.element =
                    receiver.copy(
                        type = "Lokhttp3/Request;",
                        token = "${facts.key}@${index.element}"
                    )
            }
        }
        if (o == "Lokhttp3/Request;" && n == "newBuilder") {
            pending.element =
                receiver.copy(
                    type = "Lokhttp3/Request\$Builder;",
                    token = "${facts.key}@${index.element}"
                )
        }
        // newCall copies the request's channels into a Call with a new token.
        if (o == "Lokhttp3/OkHttpClient;" && n == "newCall") {
            pending.element =
                (values.getOrNull(1) ?: unknown).copy(
                    type = "Lokhttp3/Call;",
                    token = "${facts.key}@${index.element}"
                )
        }
        // Executing or enqueueing a call with a known target writes each body token to each target
        // as FLOW_WRITE; two body tokens and one target give two events.
        if (
            o in setOf(
                "Lokhttp3/Call;",
                "Lokhttp3/internal/connection/RealCall;",
                "Lokhttp3/RealCall;"
            ) &&
            n in setOf("execute", "enqueue") &&
            receiver.httpTargetV29.isNotEmpty()
        ) {
            receiver.httpBodyV29.forEach { data ->
                receiver.httpTargetV29.forEach { target ->
                    event(
                        emit = emit,
                        f = facts,
                        offset = index.element,
                        emittedEventsV30 = emittedEventsV30,
                        kind = "FLOW_WRITE",
                        origin = data,
                        target = target,
                        binding = ref.signature
                    )
                }
            }
            // execute yields the Response as a remote source over the call's targets.
            if (n == "execute") {
                pending.element =
                    remote(receiver.httpTargetV29, index.element, emit, facts, site, "Lokhttp3/Response;", emittedEventsV30)
            }
            // enqueue links each object type of the callback to each target as FLOW_HTTP_REGISTER.
            if (n == "enqueue") {
                (values.getOrNull(1)?.objectTypesV30 ?: emptySet()).forEach { listener ->
                    receiver.httpTargetV29.forEach { target ->
                        event(
                            emit = emit,
                            f = facts,
                            offset = index.element,
                            emittedEventsV30 = emittedEventsV30,
                            kind = "FLOW_HTTP_REGISTER",
                            origin = listener,
                            target = target,
                            binding = ref.signature
                        )
                    }
                }
            }
        }
        // The Response body and its readers pass the response's source through.
        if (o == "Lokhttp3/Response;" && n == "body") {
            pending.element =
                receiver.copy(type = "Lokhttp3/ResponseBody;", token = "")
        }
        if (o == "Lokhttp3/ResponseBody;" && n in setOf("string", "bytes", "byteStream", "charStream")) {
            pending.element =
                receiver.copy(type = api.returns, token = "")
        }
        // abortBroadcast and clearAbortBroadcast are reported on the SMS broadcast marker,
        // whatever the data flow.
        if (
            o == "Landroid/content/BroadcastReceiver;" &&
            n in setOf("abortBroadcast", "clearAbortBroadcast")
        ) {
            event(
                emit = emit,
                f = facts,
                offset = index.element,
                emittedEventsV30 = emittedEventsV30,
                kind = if (n == "abortBroadcast") "FLOW_BLOCK_SMS" else "FLOW_CLEAR_SMS",
                origin = "K:SMS_BROADCAST",
                target = "",
                binding = ref.signature
            )
        }
        if (
            o in setOf(
                "Landroid/telephony/SmsManager;",
                "Landroid/telephony/gsm/SmsManager;"
            )
        ) {
            // divideMessage passes the text's taint on to the list of parts.
            if (n == "divideMessage") {
                pending.element =
                    (values.getOrNull(1) ?: unknown).copy(type = api.returns, token = "")
            }
            if (
                n in setOf(
                    "sendTextMessage",
                    "sendTextMessageWithoutPersisting",
                    "sendMultipartTextMessage"
                )
            ) {
                // Argument 3 is the message text, argument 1 the destination address.
                values.getOrNull(3)?.flow.orEmpty().forEach { data ->
                    val targets = values.getOrNull(1)?.flow.orEmpty()
                    targets.forEach { target ->
                        event(
                            emit = emit,
                            f = facts,
                            offset = index.element,
                            emittedEventsV30 = emittedEventsV30,
                            kind = "FLOW_SEND_SMS",
                            origin = data,
                            target = target,
                            binding = ref.signature
                        )
                    }
                }
            }
        }
        // performAction links its first argument's flow to a FLOW_SCREEN_ACTION event.
        if (
            o == "Landroid/view/accessibility/AccessibilityNodeInfo;" &&
            n == "performAction"
        ) {
            (values.getOrNull(1)?.flow ?: emptySet()).forEach { data ->
                event(
                    emit = emit,
                    f = facts,
                    offset = index.element,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "FLOW_SCREEN_ACTION",
                    origin = data,
                    target = "",
                    binding = ref.signature
                )
            }
        }
    }

    /**
     * Models process execution, component hiding, socket.io listeners and connections, and threads
     * and executors, producing behaviour events and socket or process values.
     */
    private fun codeExecuteModelControlV41(
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        facts: MethodFactsV25,
        index: kotlin.jvm.internal.Ref.IntRef,
        state: HashMap<Int, Value>,
        registers: Int,
        emit: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        api: Ref,
        ref: Ref,
        ids: List<Int>,
        values: List<Value>,
        receiver: Value,
        merged: Value,
        argsOnly: Value,
        site: String
    ) {
        val o = api.owner
        val n = api.name
        // A ProcessBuilder given a command takes that command's literal, taint and flow;
        // command(list) also returns the builder.
        if (o == "Ljava/lang/ProcessBuilder;" && n in setOf("<init>", "command") && ids.size > 1) {
            val command = values.getOrNull(1) ?: unknown
            val v =
                receiver.copy(
                    literal = command.literal,
                    tags = command.tags,
                    origins = command.origins,
                    flow = command.flow,
                    objectTypesV30 = emptySet()
                )
            mutate(state, registers, ids[0], v)
            if (n == "command") {
                pending.element = v
            }
        }
        // command() without arguments returns the stored command.
        if (o == "Ljava/lang/ProcessBuilder;" && n == "command" && ids.size == 1) {
            pending.element =
                receiver.copy(type = api.returns, token = "", objectTypesV30 = emptySet())
        }
        // exec's command is its first argument, while start uses the builder. A command carrying
        // the REMOTE tag 16 gives REMOTE_SHELL, with its origins or a fixed fallback text. Each
        // flow token gives a FLOW_EXEC event.
        if ((o == "Ljava/lang/Runtime;" && n == "exec") || (o == "Ljava/lang/ProcessBuilder;" && n == "start")) {
            val command = if (n == "exec") values.getOrNull(1) ?: unknown else receiver
            if ((command.tags and 16) != 0) {
                event(emit, facts, "REMOTE_SHELL", command.origins.joinToString("; ").ifEmpty { "Ağ dinleyicisi girdisi" }, ref.signature, index.element, emittedEventsV30 = emittedEventsV30)
            }
            command.flow.forEach { origin ->
                event(
                    emit = emit,
                    f = facts,
                    offset = index.element,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "FLOW_EXEC",
                    origin = origin,
                    target = "",
                    binding = ref.signature
                )
            }
        }
        if (o == "Landroid/content/ComponentName;" && n == "<init>") {
            // Without a tracked class, build the descriptor from the package and class string arguments.
            val target =
                values
                    .drop(1)
                    .firstOrNull { it.className.isNullOrEmpty().not() }
                    ?.className
                    ?: values.drop(1).lastOrNull { it.literal != null }?.literal?.let { value ->
                        val packageName = values.drop(1).firstOrNull { it.literal != null }?.literal.orEmpty()
                        // Class names are completed from the package: package "com.a" with ".B" or
                        // "B" gives "com.a.B", while "com.c.D" stays as it is. Dots then become
                        // slashes, giving "Lcom/a/B;". The first literal argument is read as the
                        // package and the last as the class name.
                        val name = if (value.startsWith('.')) "$packageName$value" else if ('.' !in value && packageName.isNotEmpty()) "$packageName.$value" else value
                        "L${name.replace('.', '/')};"
                    }
            // When nothing resolves, component becomes "" and no previous target is kept.
            mutate(state, registers, ids[0], receiver.copy(component = target ?: ""))
        }
        // setComponentEnabledSetting with a known component and a state from 0 to 3: states 2 and
        // 3 (disabled, disabled by user) give HIDE, and 0 and 1 give ENABLE. The local state here
        // shadows the register map.
        if (
            o == "Landroid/content/pm/PackageManager;" && n == "setComponentEnabledSetting"
        ) {
            val component = values.getOrNull(1)?.component.orEmpty()
            val state = values.getOrNull(2)?.integer
            if (component.isNotEmpty() && state in listOf(0, 1, 2, 3)) {
                event(
                    emit = emit,
                    f = facts,
                    offset = index.element,
                    emittedEventsV30 = emittedEventsV30,
                    kind = if (state in listOf(2, 3)) "HIDE" else "ENABLE",
                    origin = ref.signature,
                    target = component
                )
            }
        }
        // on and once on a tracked socket register the listener's object type, taken from the last
        // argument and bound to the socket token.
        if (o in socketOwnersV41 && n in setOf("on", "once") && receiver.token.isNotEmpty()) {
            val type = values.lastOrNull()?.type ?: ""
            if (type.startsWith('L')) {
                event(
                    emit = emit,
                    f = facts,
                    offset = index.element,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "REGISTER",
                    origin = ref.signature,
                    target = type,
                    binding = receiver.token
                )
            }
        }
        if (o in socketOwnersV41 && n in setOf("connect", "open") && receiver.token.isNotEmpty()) {
            event(
                emit = emit,
                f = facts,
                offset = index.element,
                emittedEventsV30 = emittedEventsV30,
                kind = "CONNECT",
                origin = ref.signature,
                target = ref.signature,
                binding = receiver.token
            )
        }
        // These socket.io calls return the socket itself, so chained calls stay on the same token.
        if (o in socketOwnersV41 && n in setOf("connect", "open", "on", "once")) {
            pending.element = receiver
        }
        // IO.socket creates a socket value with its own token and a SOCKET source flow.
        if (o == "Lio/socket/client/IO;" && n == "socket") {
            pending.element =
                Value(
                    type = "Lio/socket/client/Socket;",
                    token = "${facts.key}@${index.element}",
                    flow = setOf("S:SOCKET:${facts.key}@${index.element}")
                )
        }
        // A Thread built with a Runnable first parameter records the task type against the thread
        // token. start reports the same token, so the two events can be matched.
        if (o == "Ljava/lang/Thread;" && n == "<init>") {
            val task = if (api.params.startsWith("Ljava/lang/Runnable;")) values.getOrNull(1) else null
            if (receiver.token.isNotEmpty() && task != null) {
                event(
                    emit = emit,
                    f = facts,
                    offset = index.element,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "TASK_REGISTER",
                    origin = ref.signature,
                    target = task.type,
                    binding = receiver.token
                )
            }
        }
        if (o == "Ljava/lang/Thread;" && n == "start" && receiver.token.isNotEmpty()) {
            event(
                emit = emit,
                f = facts,
                offset = index.element,
                emittedEventsV30 = emittedEventsV30,
                kind = "TASK_START",
                origin = ref.signature,
                target = receiver.type,
                binding = receiver.token
            )
        }
        // Handler posts and executor submissions report the task's type directly.
        if (
            (o == "Landroid/os/Handler;" && n in setOf("post", "postDelayed", "postAtTime")) ||
            (o in setOf("Ljava/util/concurrent/Executor;", "Ljava/util/concurrent/ExecutorService;") && n in setOf("execute", "submit"))
        ) {
            val task = values.getOrNull(1)
            if (task?.type?.startsWith('L') == true) {
                event(emit, facts, "TASK_DIRECT", ref.signature, task.type, index.element, emittedEventsV30 = emittedEventsV30)
            }
        }
    }

    /**
     * Reports writes and file actions: network capability flags, FLOW_WRITE, private-data and
     * encryption events, deletions and ransom texts. For instance calls, argsOnly excludes the
     * receiver.
     */
    private fun modelOutputV41(emit: Boolean, f: MethodFactsV25, p: kotlin.jvm.internal.Ref.IntRef, emittedEventsV30: HashSet<BehaviorEventV27>, api: Ref, ref: Ref, ids: List<Int>, values: List<Value>, receiver: Value, merged: Value, argsOnly: Value, site: String) {
        val o = api.owner; val n = api.name
        val socket = o in socketOwnersV41
        // A plain write counts as network output only when the stream carries the NET tag 8.
        val output = n == "write" && o in setOf("Ljava/io/OutputStream;", "Ljava/io/DataOutputStream;", "Ljava/io/BufferedOutputStream;", "Ljava/io/Writer;", "Ljava/io/OutputStreamWriter;") && receiver.tags and 8 != 0
        // Writing SMS, screen or contacts data (mask 0b111) to an output object that may be
        // network, but has no concrete endpoint, adds UNRESOLVED_NETWORK plus the matching
        // capability for each tag.
        if (emit && receiver.possibleNetworkV30 && n in outputMethodsV41 && o in outputOwnersV28 && (argsOnly.tags and 0b111) != 0) { f.caps.add(CapV25.UNRESOLVED_NETWORK); if (argsOnly.tags and 1 != 0) f.caps.add(CapV25.SMS_TO_NETWORK); if (argsOnly.tags and 2 != 0) f.caps.add(CapV25.SCREEN_TO_NETWORK); if (argsOnly.tags and 4 != 0) f.caps.add(CapV25.CONTACTS_TO_NETWORK) }
        if (((n in outputMethodsV41 && o in outputOwnersV28) || (socket && n == "emit"))) {
            // Each argument flow token is linked to each destination token of the receiver, so a
            // write to a stream from getOutputStream links the data to its endpoint.
            for (data in argsOnly.flow) for (destination in receiver.flow) event(emit, f, "FLOW_WRITE", data, destination, p.element, ref.signature, emittedEventsV30)
        }
        // Concrete network output, or an emit on a tracked socket, reports a PRIVATE_ event for
        // each private tag that has origins, and adds the SMS, screen and contacts capabilities.
        if (output || (socket && n == "emit" && receiver.token.isNotEmpty())) {
            // Etiket biti ile özel veri kategorisi eşlemesi.
            for ((mask, category) in listOf(1 to "SMS", 2 to "SCREEN", 4 to "CONTACTS", 32 to "CALLS", 64 to "LOCATION")) {
                if (argsOnly.tags and mask != 0 && argsOnly.origins.isNotEmpty()) event(emit, f, "PRIVATE_$category", argsOnly.origins.joinToString("; "), ref.signature, p.element, if (socket) receiver.token else "", emittedEventsV30)
            }
            if (emit) { if (argsOnly.tags and 1 != 0) f.caps.add(CapV25.SMS_TO_NETWORK); if (argsOnly.tags and 2 != 0) f.caps.add(CapV25.SCREEN_TO_NETWORK); if (argsOnly.tags and 4 != 0) f.caps.add(CapV25.CONTACTS_TO_NETWORK) }
        }
        // A FileOutputStream write of data that is both from a file and encrypted (0x180) reports
        // ENCRYPT_WRITE with the file id the data carries. File.delete reports DELETE for the
        // file.
        if (o == "Ljava/io/FileOutputStream;" && n == "write" && argsOnly.tags and 0x180 == 0x180 && argsOnly.file.isNotEmpty()) event(emit, f, "ENCRYPT_WRITE", argsOnly.file, "${argsOnly.origins.joinToString("; ")} → ${ref.signature}", p.element, f.key, emittedEventsV30); if (o == "Ljava/io/File;" && n == "delete" && receiver.file.isNotEmpty()) event(emit, f, "DELETE", receiver.file, ref.signature, p.element, f.key, emittedEventsV30)
        if (o == "Landroid/widget/TextView;" && n == "setText") {
            val text = (values.getOrNull(1)?.literal ?: "").lowercase(Locale.ROOT)
            // A ransom screen needs both an encryption phrase and a payment word in the lowercased
            // literal.
            if (listOf("files are encrypted", "files have been encrypted", "dosyalarınız şifrelendi", "dosyalarin sifrelendi").any { text.contains(it) } && listOf("pay", "payment", "bitcoin", "ödeme", "ücret", "fidye").any { text.contains(it) }) event(emit, f, "RANSOM_UI", text, ref.signature, p.element, emittedEventsV30 = emittedEventsV30)
        }
    }

    /**
     * Joins a new entry state into the stored one for head p and queues p when the state changes.
     * Only registers present in both maps survive. Equal values stay as they are. Values with the
     * same non-empty token and type merge: tags and sets are unioned, and single fields are kept
     * only when equal. Two other values that both carry flow keep just the union of their flow,
     * and anything else becomes unknown and is removed.
     */
    private fun enqueue(inputs: HashMap<Int, Map<Int, Value>>, queued: HashSet<Int>, queue: ArrayDeque<Int>, p: Int, value: Map<Int, Value>, copyOnFirst: Boolean = false) {
        val old = inputs[p]
        val joined: Map<Int, Value> = if (old == null) {
            // copyOnFirst stores a copy, since exception edges pass the live state map that
            // execute keeps changing.
            if (copyOnFirst) HashMap(value) else value
        } else if (old === value) {
            old
        } else {
            var result: HashMap<Int, Value>? = null
            for ((r, left) in old) {
                val right = value[r]
                val both = if (right == null) null else {
                    // For example, r1 with flow {"P:1"} typed String meeting flow {"C:3"} typed
                    // Object becomes Value(type = "", flow = {"P:1", "C:3"}), losing its tags,
                    // literal and other channels.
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
                // A copy is made only at the first change, so an unchanged join returns the old
                // map itself, and the identity test below then skips re-queueing.
                if (both != left) {
                    val copy = result ?: HashMap(old)
                    if (both == null) copy.remove(r) else copy[r] = both
                    result = copy
                }
            }
            result ?: old
        }
        // queued keeps a head from appearing twice in the queue.
        if (old == null || old !== joined) { inputs[p] = joined; if (queued.add(p)) queue.add(p) }
    }

    /**
     * floorEntry gives the range with the greatest start at or below pc, and pc must lie before
     * that range's end. With ranges 4..10 and 12..20, pc 11 has no handler.
     */
    private inline fun protectedRangeLambda(protectedRanges: TreeMap<Int, Pair<Int, List<Int>>>, inputs: HashMap<Int, Map<Int, Value>>, queued: HashSet<Int>, queue: ArrayDeque<Int>, pc: Int, state: Map<Int, Value>) {
        // pc'yi kapsayan korumalı aralığın işleyicilerini kuyruğa ekle.
        val range = protectedRanges.floorEntry(pc) ?: return
        if (pc >= range.value.first) return
        range.value.second.forEach { handler -> enqueue(inputs, queued, queue, handler, state, copyOnFirst = true) }
    }

    /**
     * Cheap per-method scan for device-deep mode. It follows const-string values through moves,
     * hands the literal arguments of each invoke to AntivixCallsV25.classify, and records calls
     * and evidence without any taint state.
     */
    @Throws(ScanProblemV25::class)
    private fun indicatorsV45(f: MethodFactsV25, registers: Int, units: Int, base: Int, starts: BitSet, heads: Set<Int>) {
        fun unit(p: Int): Int {
            if (p < 0 || p >= units) throw ScanProblemV25("Geçersiz DEX talimatı.")
            return b.u16(p * 2 + base)
        }

        @Throws(ScanProblemV25::class)
        fun reg(id: Int): Int {
            if (id < 0 || id >= registers) throw ScanProblemV25("Geçersiz DEX register konumu.")
            return id
        }

        // Records one call as execute does in its emitting pass, but classify receives raw literal
        // strings.
        fun call(ref: Ref, values: List<String>) {
            val api = frameworkRef(ref)
            f.calls.add(key(ref))
            val caps = AntivixCallsV25.classify(api.owner, api.name, values)
            f.caps.addAll(caps)
            if (caps.isNotEmpty() && f.evidence.size < 12) {
                f.evidence.add("${path.take(240)}: ${f.key.take(320)} → ${ref.signature.take(320)}")
            }
        }

        val literals = HashMap<Int, String>()
        // Visits only instruction starts, in address order.
        for (pc in generateSequence(starts.nextSetBit(0)) { index -> starts.nextSetBit(index + 1) }.takeWhile { it >= 0 }) {
            budget.check()
            // Literals are forgotten at block heads, which may be reached from other paths.
            if (pc in heads) literals.clear()
            val u = unit(pc)
            when (val op = u and 255) {
                0x1a, 0x1b -> { // const-string, büyük dizenin tamamı bellekte tutulmaz.
                    // The jumbo index is the two following units, low unit first.
                    val value = text(if (op == 0x1a) unit(pc + 1) else unit(pc + 1) or (unit(pc + 2) shl 16))
                    words(value, f)
                    // At most 64 literals are tracked at once.
                    if (literals.size >= 64) literals.clear()
                    val dest = reg(u ushr 8)
                    // A string over 4096 characters is still scanned for ransom words but is not
                    // tracked.
                    literals.remove(dest); if (value.length <= 4096) literals[dest] = value
                }
                0x1, 0x4, 0x7 -> { val dest = reg(u ushr 8 and 15); val value = literals[reg(u ushr 12)]; if (value == null) literals.remove(dest) else literals[dest] = value }
                0x2, 0x5, 0x8 -> { val dest = reg(u ushr 8); val value = literals[reg(unit(pc + 1))]; if (value == null) literals.remove(dest) else literals[dest] = value }
                0x3, 0x6, 0x9 -> { val dest = reg(unit(pc + 1)); val value = literals[reg(unit(pc + 2))]; if (value == null) literals.remove(dest) else literals[dest] = value }
                in 0x6e..0x72, in 0x74..0x78, 0xfa, 0xfb -> { // invoke-*
                    val ids = args(op in 0x74..0x78 || op == 0xfb, pc, u, ::unit); ids.forEach { reg(it) }
                    budget.invoke()
                    val api = method(unit(pc + 1))
                    // Only arguments holding a tracked literal are passed, in argument order.
                    call(api, ids.mapNotNull(literals::get))
                    // Every instruction other than const-string and the moves, including each
                    // call, clears all tracked literals.
                    literals.clear()
                }
                // invoke-custom records its resolved targets with no literals, and an unknown
                // bootstrap is noted in partial.
                0xfc, 0xfd -> { val site = callSite(unit(pc + 1)); args(op == 0xfd, pc, u, ::unit).forEach { reg(it) }; budget.invoke(); site.second.forEach { call(it, emptyList()) }; literals.clear(); if (site.first == "UNKNOWN") partial += "$path: Dinamik çağrı hedefi sınırlı incelendi." }
                0xfe -> { handle(unit(pc + 1)); literals.clear() }
                in 0x52..0x6d -> { val index = unit(pc + 1); if (index < 0 || index >= fieldCountV27) throw ScanProblemV25("Geçersiz DEX alanı."); literals.clear() }
                else -> literals.clear()
            }
        }
    }

    /**
     * Counts registers for a descriptor list: J and D take two, everything else, including arrays,
     * takes one; "JI[J" gives 4.
     */
    @Throws(ScanProblemV25::class)
    private fun parameterSlotsV27(params: String): Int {
        var slots = 0; var i = 0
        while (i < params.length) { val array = params[i] == '['; while (i < params.length && params[i] == '[') i++; if (i >= params.length) throw ScanProblemV25("Geçersiz DEX parametre türü."); slots += if (!array && params[i] in wideTypesV41) 2 else 1; if (params[i] == 'L') i = params.indexOf(';', i).also { if (it < 0) throw ScanProblemV25("Geçersiz DEX parametre türü.") }; i++ }
        return slots
    }

    /**
     * Folds values into one. Literals are joined with spaces and cut to 4096 chars, tag bits are
     * OR-ed, origins and flow are unioned, and possibleNetworkV30 is set if any value has it. A
     * file id survives only when exactly one distinct id is present. type, token and the HTTP and
     * object channels stay empty.
     */
    private fun mergeV27(values: List<Value>): Value = Value(
        literal = values.mapNotNull { it.literal }.joinToString(" ").take(4096).ifBlank { null },
        tags = values.fold(0) { current, value -> current or value.tags },
        origins = values.flatMap { it.origins }.toSet(),
        flow = values.flatMap { it.flow }.toSet(),
        // Only a single non-empty token set is carried over; several distinct ones cancel out.
        literalTokensV30 = values.map { it.literalTokensV30 }.filter { it.isNotEmpty() }.singleOrNull() ?: emptySet(),
        possibleNetworkV30 = values.any { it.possibleNetworkV30 },
        file = values.map { it.file }.filter { it.isNotEmpty() }.distinct().singleOrNull() ?: "",
    )

    /**
     * Returns the argument registers of an invoke. Range forms take the count AA from the high
     * byte and the first register CCCC from the third unit, giving CCCC to CCCC + AA - 1.
     */
    private fun args(range: Boolean, pc: Int, u: Int, unit: (Int) -> Int): List<Int> {
        if (range) {
            val count = u ushr 8
            val start = unit(pc + 2)
            return List(count) { it + start }
        }
        val count = u ushr 12
        if (count > 5) throw ScanProblemV25("$path: DEX çağrı register sayısı geçersiz.")
        // For example, invoke-virtual with u = 0x206e and packed unit 0x0043 has count 2 and uses
        // registers v3 and v4.
        val packed = unit(pc + 2)
        // 35c format: four nibbles from the second unit, the fifth register from the first unit.
        return listOf(packed and 0xf, packed ushr 4 and 0xf, packed ushr 8 and 0xf, packed ushr 12, u ushr 8 and 0xf).take(count)
    }

    /**
     * Classifies a call on its resolved owner and name, using only the literal arguments.
     */
    private fun classify(r: Ref, values: List<Value>) = AntivixCallsV25.classify(r.owner, r.name, values.mapNotNull(Value::literal))

    /**
     * Maps a call on a class not defined in this file to its nearest ancestor under android, java,
     * javax or dalvik, following parents through at most 32 distinct classes. A call on an app
     * receiver subclass, for instance abortBroadcast, then resolves to BroadcastReceiver. A chain
     * that leaves this file without reaching such a prefix keeps its own owner. copy replaces only
     * the owner, so the signature and key are rebuilt for it.
     */
    private fun frameworkRef(r: Ref): Ref {
        if (r.definedV29) return r
        var owner = r.owner
        val seen = HashSet<String>()
        while (seen.add(owner) && seen.size < 32) {
            if (owner.startsWith("Landroid/") || owner.startsWith("Ljava/") || owner.startsWith("Ljavax/") || owner.startsWith("Ldalvik/")) {
                return r.copy(owner)
            }
            owner = parents[owner] ?: break
        }
        return r
    }

    /**
     * Reads a method_handle_item, 8 bytes per entry: kind, a reserved unit, then the field or
     * method id. Kinds 0 to 8 are accepted.
     */
    private fun handle(index: Int): Ref? {
        if (index !in 0 until handleCount) throw ScanProblemV25("$path: Method-handle konumu geçersiz.")
        val p = handleOff + index * 8
        val kind = b.u16(p)
        if (kind !in 0 until 9) throw ScanProblemV25("$path: Method-handle türü geçersiz.")
        // Kinds below 4 are field accessors and carry no method.
        return if (kind >= 4) method(b.u16(p + 4)) else null
    }

    /**
     * Decodes a call_site_item, an encoded array whose first three values are the bootstrap method
     * handle, the method name and the method type, followed by extra bootstrap arguments. Method
     * handles after the first one, and method references, become targets. The bootstrap's owner
     * and name decide LAMBDA, CONCAT or UNKNOWN.
     */
    private fun callSite(index: Int): Pair<String, List<Ref>> {
        if (index !in 0 until callSiteCount) throw ScanProblemV25("$path: Call-site konumu geçersiz.")
        val c = CursorV25(b, b.offset(callSiteOff + index * 4))
        val n = c.uleb()
        if (n !in 3..512) throw ScanProblemV25("$path: Call-site argüman sayısı geçersiz.")
        val targets = ArrayList<Ref>()
        var bootstrap: Ref? = null

        // Reads one encoded value of the call-site array; the first method handle is the bootstrap method.
        fun value(depth: Int, first: Boolean = false) {
            if (depth > 8) throw ScanProblemV25("$path: Call-site veri derinliği sınırını aştı.")
            // Header byte: the low five bits are the value type and the high three bits are
            // value_arg, which for most types is the payload size minus one.
            val header = b.u8(c.take(1))
            val type = header and 0x1f
            val arg = header ushr 5
            // Only the standard encoded value types pass. byte, null, array and annotation need
            // value_arg 0; boolean, short and char need at most 1; int and float need at most 3.
            if (type !in setOf(0, 2, 3, 4, 6, 16, 17, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31)
                || type in setOf(0, 28, 29, 30) && arg != 0 || type == 31 && arg > 1
                || type in setOf(2, 3) && arg > 1
                || type in setOf(4, 16) && arg > 3
            ) {
                throw ScanProblemV25("$path: Call-site veri türü veya uzunluğu geçersiz.")
            }
            when (type) {
                // null and boolean carry their value in the header byte.
                30, 31 -> return
            }
            if (type == 28) {
                // Nested arrays recurse, with at most 512 elements and a depth of 8.
                val count = c.uleb()
                if (count > 512) throw ScanProblemV25("Call-site dizi sınırını aştı.")
                repeat(count) { value(depth + 1) }
                return
            }
            if (type == 29) throw ScanProblemV25("Call-site annotation değeri desteklenmiyor.")
            var v = 0L
            // Payload bytes are little-endian; arg + 1 bytes are read.
            for (i in 0 until arg + 1) {
                v = v or (b.u8(c.take(1)).toLong() shl i * 8)
            }
            // Index types must fit in a non-negative int.
            if (type in setOf(21, 22, 23, 24, 25, 26, 27) && (arg > 3 || v > 2147483647L)) {
                throw ScanProblemV25("Call-site kimliği geçersiz.")
            }
            if (type == 22) {
                val target = handle(v.toInt())
                // The first value is the bootstrap. Field-accessor handles give null and never
                // become targets.
                if (first) {
                    bootstrap = target
                } else if (target != null) {
                    targets.add(target)
                }
            }
            if (type == 26) {
                targets.add(method(v.toInt()))
            }
        }

        for (i in 0 until n) value(0, i == 0)
        val boot = bootstrap
        val kind = when {
            // LambdaMetafactory with a known target is a lambda. StringConcatFactory is
            // concatenation, which execute models by merging the taint of the arguments.
            boot?.owner == "Ljava/lang/invoke/LambdaMetafactory;" && boot.name in setOf("metafactory", "altMetafactory") && targets.isNotEmpty() -> "LAMBDA"
            boot?.owner == "Ljava/lang/invoke/StringConcatFactory;" && boot.name in setOf("makeConcat", "makeConcatWithConstants") -> "CONCAT"
            else -> "UNKNOWN"
        }
        return kind to targets.distinctBy { it.key }
    }

    /**
     * Fallback result for calls the helpers may not model. It gives fixed tag values for a few
     * sources, passes the value through for Uri.parse, and gives joined literal text with the
     * given tags for string, Base64 and cipher transforms. Any assignment by a later helper
     * replaces it.
     */
    private fun result(r: Ref, values: List<Value>, tags: Int): Value {
        val o=r.owner; val n=r.name
        if (o=="Landroid/telephony/SmsMessage;" && n in setOf("getMessageBody","getDisplayMessageBody")) return Value(tags=1)
        if (o=="Landroid/view/accessibility/AccessibilityNodeInfo;" && n in setOf("getText","getContentDescription")) return Value(tags=2)
        // A contacts query is detected by a literal argument starting with the contacts provider
        // prefix.
        if (o=="Landroid/content/ContentResolver;" && n == "query" && values.any { it.literal?.startsWith("content://com.android.contacts") == true }) return Value(tags=4)
        // Cursor reads keep only the CONTACTS bit of the merged tags.
        if (o=="Landroid/database/Cursor;" && n in setOf("getString","getBlob")) return Value(tags=tags and 4)
        if (o.startsWith("Ljava/net/") && n=="getOutputStream") return Value(tags=8)
        if (o=="Ljava/io/BufferedOutputStream;" && n == "<init>") return unknown
        if (o=="Landroid/net/Uri;" && n == "parse") return values.firstOrNull() ?: unknown
        if (o in stringOwnersV41 && n in stringMethodsV41 || o=="Landroid/util/Base64;" && n in setOf("encode","encodeToString","decode") || o=="Ljavax/crypto/Cipher;" && n in setOf("doFinal","update")) {
            // The arguments are positional: literal first, then tags.
            return Value(values.mapNotNull { it.literal }.joinToString(" ").take(4096).ifBlank { null }, tags)
        }
        return unknown
    }

    /**
     * Sets ransomWords once the lowercased text contains one of the phrases; after that, later
     * strings are not scanned.
     */
    private fun words(s: String, f: MethodFactsV25) {
        if (f.ransomWords) return
        budget.check()
        val lower = s.lowercase(Locale.ROOT)
        if (listOf(
                "your files are encrypted",
                "files have been encrypted",
                "decrypt your files",
                "ransom",
                "dosyalarınız şifrelendi"
            ).any { it in lower }
        ) {
            f.ransomWords = true
        }
        budget.check()
    }

    /**
     * signature is the descriptor form owner->name(params)returns, and key prefixes it with the
     * scope. Both are computed from the constructor values, so a copy with a new owner gets new
     * ones. Equality compares every constructor field, including definedV29.
     */
    private data class Ref(val owner: String, val name: String, val params: String, val returns: String, val scope: String, val definedV29: Boolean = false) {
        val signature = "$owner->$name($params)$returns"
        val key = "$scope$signature"
    }

    /**
     * Abstract value of one register or field slot. tags holds the companion bits, and token
     * identifies an object instance for aliasing. flow, HTTP body and target, literal tokens and
     * object types are symbolic channels, and origins lists source sites. file and component carry
     * the identities used by the file and component models.
     */
    private data class Value(
        val literal: String? = null,
        val tags: Int = 0,
        val handle: Ref? = null,
        val type: String = "",
        val token: String = "",
        val integer: Int? = null,
        val origins: Set<String> = emptySet(),
        val flow: Set<String> = emptySet(),
        val file: String = "",
        val component: String = "",
        val className: String = "",
        val httpBodyV29: Set<String> = emptySet(),
        val httpTargetV29: Set<String> = emptySet(),
        val literalTokensV30: Set<String> = emptySet(),
        val objectTypesV30: Set<String> = emptySet(),
        val possibleNetworkV30: Boolean = false,
    )
}
