/*
 * Classifies one framework call into capability flags for the calling method, given the owner's
 * type descriptor, the method name and the string values known at the call site. A single when
 * picks at most one primary capability from fixed owner and name tables. A second check can then
 * add ROOT_COMMAND on top of SHELL by looking at those string values. The result is an
 * insertion-ordered set, and it is empty when no rule matches.
 */
package com.calteria.cyrven.security.apk

/**
 * Maps a framework call (owner descriptor, method name, known string arguments) to the primary
 * capabilities it gives the calling method.
 */
internal object AntivixCallsV25 {
    /**
     * Any method on these owners counts as NETWORK, whatever its name. The set mixes java.net,
     * javax.net.ssl and nio types with several third-party HTTP and socket client classes.
     */
    private val networkOwners = setOf(
        "Ljava/net/URL;", "Ljava/net/URLConnection;", "Ljava/net/HttpURLConnection;", "Ljavax/net/ssl/HttpsURLConnection;",
        "Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;", "Ljava/net/DatagramSocket;", "Ljava/net/InetAddress;", "Ljava/net/InetSocketAddress;",
        "Ljava/nio/channels/SocketChannel;", "Lokhttp3/OkHttpClient;", "Lokhttp3/Call;", "Lokhttp3/RealCall;", "Lokhttp3/internal/connection/RealCall;",
        "Lokhttp3/WebSocket;", "Lio/socket/client/IO;", "Lio/socket/client/Socket;",
    )
    /**
     * Both the current and the older gsm SmsManager descriptors are listed. Only methods whose
     * name starts with send add SMS_SEND.
     */
    private val smsManagers = setOf("Landroid/telephony/SmsManager;", "Landroid/telephony/gsm/SmsManager;")

    fun classify(owner: String, name: String, values: List<String>): Set<CapV25> {
        // LinkedHashSet keeps insertion order, so when both are present SHELL always comes before
        // ROOT_COMMAND.
        val caps = LinkedHashSet<CapV25>()
        // The when stops at its first matching branch, so branch order matters. A call on a
        // network owner never reaches the later rules, and this block adds at most one capability
        // per call.
        when {
            owner in networkOwners -> caps += CapV25.NETWORK
            owner in smsManagers && name.startsWith("send") -> caps += CapV25.SMS_SEND
            owner == "Landroid/telephony/SmsMessage;" && name in setOf("getMessageBody", "getDisplayMessageBody", "createFromPdu") -> caps += CapV25.SMS_READ
            owner == "Landroid/content/BroadcastReceiver;" && name == "abortBroadcast" -> caps += CapV25.SMS_HIDE
            owner == "Landroid/content/ContentResolver;" && name == "query" && values.any { it.startsWith("content://sms") } -> caps += CapV25.SMS_READ
            owner == "Landroid/content/ContentResolver;" && name == "delete" && values.any { it.startsWith("content://sms") } -> caps += CapV25.SMS_HIDE
            owner in setOf("Landroid/view/accessibility/AccessibilityNodeInfo;", "Landroid/view/accessibility/AccessibilityEvent;") && name in setOf("getText", "getContentDescription", "getSource") -> caps += CapV25.ACCESS_READ
            owner in setOf("Landroid/view/accessibility/AccessibilityNodeInfo;", "Landroid/accessibilityservice/AccessibilityService;") && name in setOf("performAction", "performGlobalAction", "dispatchGesture") -> caps += CapV25.ACCESS_ACTION
            owner in setOf("Ldalvik/system/DexClassLoader;", "Ldalvik/system/PathClassLoader;", "Ldalvik/system/InMemoryDexClassLoader;", "Ldalvik/system/BaseDexClassLoader;", "Ldalvik/system/DexFile;") -> caps += CapV25.DYNAMIC
            owner == "Ljava/lang/ClassLoader;" && name == "loadClass" -> caps += CapV25.DYNAMIC
            owner in setOf("Ljavax/crypto/Cipher;", "Ljavax/crypto/spec/SecretKeySpec;", "Ljavax/crypto/KeyGenerator;") -> caps += CapV25.CRYPTO
            // && binds tighter than ||, so each side pairs an owner with its own method name.
            owner == "Ljava/lang/Runtime;" && name == "exec" || owner == "Ljava/lang/ProcessBuilder;" && name == "start" -> caps += CapV25.SHELL
            owner == "Ljava/lang/Runtime;" && name == "loadLibrary" || owner == "Ljava/lang/System;" && name in setOf("loadLibrary", "load") -> caps += CapV25.NATIVE
            owner == "Ljava/lang/Class;" && name in setOf("forName", "getMethod", "getDeclaredMethod") || owner == "Ljava/lang/reflect/Method;" && name == "invoke" -> caps += CapV25.REFLECTION
            owner == "Ljava/io/File;" && name == "delete" -> caps += CapV25.FILE_DELETE
            owner in setOf("Ljava/io/FileOutputStream;", "Ljava/io/FileWriter;") && name in setOf("<init>", "write") -> caps += CapV25.FILE_WRITE
            // Any method on PackageInstaller or its nested Session type counts as INSTALL. The
            // dollar sign is escaped so the descriptor names the inner class.
            owner == "Landroid/content/pm/PackageInstaller;" || owner == "Landroid/content/pm/PackageInstaller\$Session;" -> caps += CapV25.INSTALL
        }
        // A command text naming su or a root tool, or installing a package, makes the shell call a
        // privileged command.
        if (CapV25.SHELL in caps && values.any { text -> text.trim().split(' ', '/').any { it in setOf("su", "magisk", "busybox") } || "pm install" in text }) caps += CapV25.ROOT_COMMAND
        // Example: exec with values ["/system/xbin/su -c id"] splits on spaces and slashes into
        // pieces that include su, so the result is {SHELL, ROOT_COMMAND}. A piece such as sudo
        // does not match, because whole pieces are compared, while "pm install" is matched
        // anywhere in the text.
        return caps
    }
}
