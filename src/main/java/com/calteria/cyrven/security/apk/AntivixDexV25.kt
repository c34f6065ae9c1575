package com.calteria.cyrven.security.apk

import java.security.MessageDigest
import java.util.BitSet

class AntivixDexV25(private val b: BytesV25, private val path: String, private val budget: ScanBudgetV25, private val facts: Map<String, MethodFactsV25>, private val partial: Set<String>, scope: String = "", private val hierarchyV28: Map<String, String> = HashMap()) {

    /**
     * Wraps the raw bytes in BytesV25 and passes every other argument through unchanged.
     */
    constructor(data: ByteArray, path: String, budget: ScanBudgetV25, facts: Map<String, MethodFactsV25>, partial: Set<String>, scope: String = "", hierarchyV28: Map<String, String> = HashMap()) : this(BytesV25(data), path, budget, facts, partial, scope, hierarchyV28)

    companion object {

        // Each flag is a distinct power of two, from 1 to 256, so flags can be combined with OR
        // and tested with AND without overlap.
        private const val CALLS = 32

        private const val CONTACTS = 4

        private const val ENCRYPTED = 256

        private const val FILE = 128

        private const val LOCATION = 64

        private const val NET = 8

        private const val REMOTE = 16

        private const val SCREEN = 2

        private const val SMS = 1

        private val exceptionOpcodesV41 = setOf(147, 148, 158, 159, 179, 180, 190, 191, 211, 212, 219, 220)

        private val virtualOpcodesV41 = setOf(110, 114, 116, 120)

        private val staticOpcodesV41 = setOf(113, 119)

        // J and D are the long and double type descriptors. The Char set matches single descriptor
        // characters and the String set matches whole type names.
        private val wideTypesV41 = setOf('J', 'D')

        private val wideNamesV41 = setOf("J", "D")

        private val castNamesV41 = setOf("", "Ljava/lang/Object;", "Ljava/lang/CharSequence;")

        private val stringOwnersV41 = setOf("Ljava/lang/String;", "Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;", "Ljava/lang/CharSequence;")

        private val stringMethodsV41 = setOf("getBytes", "toString", "valueOf", "concat", "append", "substring")

        private val socketOwnersV41 = setOf("Lio/socket/client/Socket;", "Lio/socket/emitter/Emitter;")

        private val outputMethodsV41 = setOf("write", "print", "println")

        private val collectionOwnersV29 = setOf("Ljava/util/List;", "Ljava/util/ArrayList;", "Ljava/util/LinkedList;", "Ljava/util/Collection;", "Ljava/util/Map;", "Ljava/util/HashMap;", "Ljava/util/LinkedHashMap;", "Ljava/util/Iterator;")

        private val networkOwnersV30 = setOf("Ljava/net/URL;", "Ljava/net/URLConnection;", "Ljava/net/HttpURLConnection;", "Ljavax/net/ssl/HttpsURLConnection;", "Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;", "Ljava/net/InetAddress;", "Ljava/net/InetSocketAddress;", "Ljava/net/SocketAddress;")

        // The collection and network owner sets are merged in, so every owner in them also counts
        // as modeled.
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

        private val outputOwnersV28 = setOf("Ljava/io/OutputStream;", "Ljava/io/DataOutputStream;", "Ljava/io/BufferedOutputStream;", "Ljava/io/Writer;", "Ljava/io/OutputStreamWriter;", "Ljava/io/PrintWriter;", "Ljava/io/PrintStream;")
    }

    private var callSiteCount = 0

    private var callSiteOff = 0

    private var fieldCountV27 = 0

    private var fieldOffV27 = 0

    private var handleCount = 0

    private var handleOff = 0

    private var methodCount = 0

    private var methodOff = 0

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var methods: Array<Ref>

    private var protoCount = 0

    private var protoOff = 0

    private var stringCount = 0

    private var stringMemory = 0L

    private var stringOff = 0

    private var typeCount = 0

    private var typeOff = 0

    // Access-ordered so the least recently used decoded strings can be evicted first
    private val strings = LinkedHashMap<Int, String>(64, 0.75f, true)

    /**
     * Deep device scans cap decoded text at 4 MiB, other scans at 24 MiB, and never more than an
     * eighth of the heap. With a 64 MiB heap that gives min(24 MiB, 8 MiB) = 8 MiB.
     */
    private val textAllocationLimit = minOf((if (budget.limits.deviceDeepV45) 4L else 24L) * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L)

    /**
     * The string cache gets 2 MiB on deep device scans and 8 MiB otherwise, but at most half the
     * allocation limit. With the 8 MiB allocation example above, that is min(8 MiB, 4 MiB) = 4
     * MiB.
     */
    private val textCacheLimit = minOf(1024L * ((if (budget.limits.deviceDeepV45) 2L else 8L) * 1024L), textAllocationLimit / 2L)

    private val parents = HashMap<String, String>()

    private val definedMethodsV29 = BitSet()

    // Empty scope gives an empty key, otherwise the first 32 hex chars of its SHA-256 followed by ':'
    private val scopeKey = if (scope.isEmpty()) "" else MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8)).hexV25().take(32) + ":"

    /**
     * This single instance is shared wherever a value has no known content.
     */
    private val unknown = Value()

    /**
     * Channels are reported in the fixed order F, B, T, L, Y. Empty sets are skipped, so consume
     * never receives an empty set.
     */
    private fun forEachChannelV41(value: Value, consume: (String, Set<String>) -> Unit) {
        if (value.flow.isNotEmpty()) consume("F", value.flow)
        if (value.httpBodyV29.isNotEmpty()) consume("B", value.httpBodyV29)
        if (value.httpTargetV29.isNotEmpty()) consume("T", value.httpTargetV29)
        if (value.literalTokensV30.isNotEmpty()) consume("L", value.literalTokensV30)
        if (value.objectTypesV30.isNotEmpty()) consume("Y", value.objectTypesV30)
    }

    /**
     * Keep this in step with forEachChannelV41: it is true exactly when that method would call
     * consume at least once.
     */
    private fun hasChannelsV41(value: Value): Boolean =
            value.flow.isNotEmpty() || value.httpBodyV29.isNotEmpty() || value.httpTargetV29.isNotEmpty() ||
                    value.literalTokensV30.isNotEmpty() || value.objectTypesV30.isNotEmpty()

    // The literal text when the value carries exactly one "K:L:" literal token
    private fun exactLiteralV30(value: Value): String? =
            value.literalTokensV30.singleOrNull()?.takeIf { it.startsWith("K:L:") }?.substringAfter("K:L:")

    private fun literalChannelsV30(type: String): Boolean =
            type in setOf("Ljava/lang/String;", "Ljava/lang/CharSequence;", "Ljava/lang/Object;", "Landroid/net/Uri;", "Ljava/net/URI;", "Ljava/net/URL;", "Lokhttp3/HttpUrl;")

    /**
     * Object passes because it may hold any network type, and every okhttp3 type passes by prefix
     * rather than by being listed.
     */
    private fun networkChannelsV30(type: String): Boolean =
            type == "Ljava/lang/Object;" || type.startsWith("Lokhttp3/") || type in networkOwnersV30
}
