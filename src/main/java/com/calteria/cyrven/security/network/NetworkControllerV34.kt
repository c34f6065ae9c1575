/*
 * Keeps the shared state of a per-app network guard. This includes the saved per-package Wi-Fi and
 * mobile rules, domain exceptions, two domain block lists, traffic and block counters, and trusted
 * baselines of Wi-Fi networks. UI callers pair attach() with detach() to start and stop
 * connectivity and package observation. The VPN service, held in service, reports traffic and
 * blocks through transferred(), blocked() and blockedHttp(), and is told of changes through
 * policyChanged() and underlyingChanged(). Mutable fields are guarded by the instance monitor, and
 * publish() rebuilds one NetworkUiV34 snapshot into state after each change. Slow work runs on
 * four daemon single-thread executors: list loading and downloads, app scans, preference commits,
 * and a two-second tick.
 */
package com.calteria.cyrven.security.network

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.calteria.cyrven.security.behavior.MovementControllerV35
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor is private, so instances come only from get(), which passes the application
 * context rather than the caller's context.
 */
internal class NetworkControllerV34 private constructor(val context: Context) {

    val movements = MovementControllerV35.get(context)

    val cm = context.getSystemService(ConnectivityManager::class.java)!!

    private val prefs = context.getSharedPreferences("antivix_network_v34", Context.MODE_PRIVATE)
    /**
     * Read once at construction. Later changes go through setPlainHttpBlocked, which keeps the
     * field and the preference in step.
     */
    @Volatile var plainHttpBlocked = prefs.getBoolean("block_plain_http", false)
        private set
    /**
     * Passed to RulePolicyV34.allowed together with the per-uid rules, and persisted under its own
     * key by setUnknownBlocked.
     */
    @Volatile private var unknownBlocked = prefs.getBoolean("block_unknown_v48", false)
    /**
     * Only stored and returned here, through desired() and setDesired().
     */
    @Volatile private var wanted = prefs.getBoolean("wanted_v48", false)
    /**
     * Null when no pause JSON has been saved or clearPause() removed it.
     */
    @Volatile private var pause = NetworkPauseV48.parse(prefs.getString("pause_v48", null))
    /**
     * Holds the list index files, bundled seeds being unpacked, and temporary downloads.
     */
    private val directory = File(context.filesDir, "antivix_network_v34").apply { mkdirs() }
    val threats = ThreatsV34()

    /**
     * Both loadLists and the download job run here, so a startup load and an update never touch
     * the list files at the same time.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Antivix-network-lists").apply { isDaemon = true } }
    /**
     * Runs the installed-app scan so the package manager query stays off the caller's thread.
     */
    private val catalogWorker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Antivix-network-apps").apply { isDaemon = true } }
    /**
     * Runs blocking preference commits started by saveSummary, outside the controller lock.
     */
    private val storage: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Antivix-network-storage").apply { isDaemon = true } }
    /**
     * Drives tick(); the thread is a daemon, so it does not keep the process alive.
     */
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "Antivix-network-summary").apply { isDaemon = true } }
    /**
     * publish() replaces the whole value, so collectors always see a complete snapshot.
     */
    private val mutable = MutableStateFlow(NetworkUiV34())
    val state: StateFlow<NetworkUiV34> = mutable

    /**
     * Set from outside. While it is non-null, detach() keeps the observers registered, and each
     * policy or network change is forwarded to it.
     */
    @Volatile var service: AntivixNetworkVpnV34? = null
    /**
     * The non-VPN network chosen by refreshNetwork; list downloads open their connections through
     * it.
     */
    @Volatile var network: Network? = null
        private set
    @Volatile var transport = TransportV34.OFFLINE
        private set
    /**
     * Replaced as a whole by rebuildRules and marked volatile, so allowed() can read it without
     * taking the lock.
     */
    @Volatile private var activeRules: Map<Int, RuleV34> = emptyMap()

    private var status = GuardStatusV34.OFF
    private var error = ""
    private var storageError = ""
    private var updateError = ""
    internal var downloadBytes = 0L; private var downloadTotal = 0L
    private var downloading = ""
    /**
     * Per-list error text keyed by "malware" or "phishing", shown in the list rows built by
     * publish().
     */
    private val listErrors = linkedMapOf<String, String>()
    private var catalog: List<NetworkAppV34> = emptyList()
    private var renderedApps: List<NetworkAppV34> = emptyList()
    /**
     * Display name per uid. A uid shared by several packages shows its first name plus a count.
     */
    private var names: Map<Int, String> = emptyMap()
    private var appsLoading = true
    private var appsError = ""
    private var otherVpn = false
    private var alwaysOn = false
    private var lockdown = false

    /**
     * Maps a hashed SSID to the hashed fingerprint of its trusted settings. Unreadable JSON falls
     * back to an empty object.
     */
    private val baselines = runCatching { JSONObject(prefs.getString("trusted", "{}").orEmpty()) }.getOrDefault(JSONObject())
    /**
     * Maps a hashed SSID to the readable settings stored at trust time, which inspectWifi uses to
     * list what changed.
     */
    private val trustedDetails = runCatching { JSONObject(prefs.getString("trusted_details_v48", "{}").orEmpty()) }.getOrDefault(JSONObject())
    /**
     * Keyed by package name, with optional "wifi" and "mobile" booleans. rebuildRules folds these
     * into per-uid rules.
     */
    private val savedRules = runCatching { JSONObject(prefs.getString("rules", "{}").orEmpty()) }.getOrDefault(JSONObject())
    private val ledger = NetworkLedgerV48(System.currentTimeMillis())
    /**
     * Set by any change to the ledger or byte counters. tick() saves at most once every 10 seconds
     * while it stays true.
     */
    private var dirty = false
    private var lastSave = 0L
    /**
     * Upload and download byte totals per uid, as [up, down]. There are at most 4096 real uids;
     * later ones are summed under -1.
     */
    private val bytes = linkedMapOf<Int, LongArray>()
    private var wifi = WifiStateV34()
    private var lastWarning = ""
    private var lastWarningAt = 0L
    /**
     * Keeps the last SSID seen for each network, so a later callback that reports no SSID still
     * shows a name.
     */
    private val rememberedNames = linkedMapOf<Network, String>()
    private val rememberedSecurity = linkedMapOf<Network, Int>()
    /**
     * The DNS servers and proxy of the chosen network, joined into one string. A change in it
     * triggers underlyingChanged.
     */
    private var linkSignature = ""
    /**
     * Bumped by package broadcasts. An app scan started under an older epoch is discarded and run
     * again.
     */
    private var catalogEpoch = 0
    private var catalogQueued = false

    /**
     * Number of attach() calls not yet matched by detach().
     */
    private var watchers = 0
    private var loaded = false
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var defaultCallback: ConnectivityManager.NetworkCallback? = null
    private var packagesReceiver: BroadcastReceiver? = null

    private var lastListCheck = 0L
    private var updating = false

    init {
        // A failure at any step below sets storageError and skips the remaining steps. Anything
        // already restored is kept.
        runCatching {
            threats.exceptions = prefs.getStringSet("exceptions", emptySet())?.toSet().orEmpty()
            val timed = JSONObject(prefs.getString("temporary_exceptions_v48", "{}").orEmpty())
            // Stored as a JSON object of domain to expiry in epoch milliseconds. Entries already
            // expired are dropped at load.
            threats.temporaryExceptions = timed.keys().asSequence()
                .associateWith { timed.optLong(it) }
                .filterValues { it > System.currentTimeMillis() }
            // Only 1, 7 or 30 days are accepted from storage; any other stored value falls back to
            // 7.
            ledger.setRetention(prefs.getInt("retention_v48", 7).takeIf { it in setOf(1, 7, 30) } ?: 7, System.currentTimeMillis())
            val summary = JSONObject(prefs.getString("summary", "{}").orEmpty())
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
            val events = prefs.getString("events", "[]").orEmpty()
            ledger.restore(summary, JSONArray(events), System.currentTimeMillis())
            val stored = summary.optJSONArray("bytes") ?: JSONArray()
            // Byte counters are not restored when the ledger holds no events and the stored
            // summary matches neither the ledger's day nor today's date string.
            if (!(ledger.counts.let { it.total <= 0L && summary.optLong("dayStart") != ledger.day && summary.optString("day") != day })) {
                // At most 4096 entries are read. Negative stored values are clamped to 0.
                repeat(stored.length().coerceAtMost(4096)) { i ->
                    stored.getJSONObject(i).also { json ->
                        bytes[json.getInt("uid")] = longArrayOf(json.optLong("up").coerceAtLeast(0), json.optLong("down").coerceAtLeast(0))
                    }
                }
            }
        }.onFailure {
            storageError = "Önceki ağ özeti tam okunamadı. Yeni olaylar kaydedilmeye devam edecek."
        }
        // The runCatching matters: an exception escaping a scheduleWithFixedDelay task would
        // cancel all later runs.
        timer.scheduleWithFixedDelay({ runCatching { tick() } }, 1, 2, TimeUnit.SECONDS)
    }

    @Synchronized private fun tick() {
        val now = System.currentTimeMillis()
        // On a day change, rollover clears the per-uid byte counters.
        rollover(now)
        if (ledger.prune(now)) dirty = true
        // Expired timed exceptions are removed. The new set is persisted and the service re-reads
        // its policy only when something actually expired.
        val active = threats.temporaryExceptions.filterValues { it > now }
        if (active.size != threats.temporaryExceptions.size) {
            threats.temporaryExceptions = active
            persistAllowances()
            service?.policyChanged()
        }
        // Publishing every tick keeps values such as the remaining pause current, but only while
        // someone watches or the guard is running.
        if (watchers > 0 || status == GuardStatusV34.ON || status == GuardStatusV34.STARTING || status == GuardStatusV34.PAUSED) publish()
        // A list update is considered at most once a minute. updateLists still applies its own
        // network and age checks.
        if (status == GuardStatusV34.ON && now - lastListCheck >= 60_000) {
            lastListCheck = now
            updateLists()
        }
        // Throttles saving to one write per 10 seconds, however many events arrive.
        if (dirty && now - lastSave >= 10_000) saveSummary()
    }

    @Synchronized fun attach() {
        // Each attach() must be matched by one detach().
        watchers++
        if (callback == null) observe()
        // Runs once per instance. The app scan is queued only after the lists have loaded on the
        // io thread.
        if (!loaded) { loaded = true; io.execute { loadLists(); refreshApps() } }
        refreshNetwork(); refreshSystemPolicy(); publish()
    }

    @Synchronized fun detach() {
        // Clamped at zero, so an extra detach() cannot drive the count negative.
        watchers = (watchers - 1).coerceAtLeast(0)
        // Observation stays on while the VPN service is set, even with no UI attached.
        if (watchers == 0 && service == null) unobserve()
    }

    private fun rollover(now: Long = System.currentTimeMillis()) {
        // Returns true when the ledger moved to a new day. Byte counters are per-day, so they are
        // cleared with it.
        if (ledger.rollover(now)) { bytes.clear(); dirty = true }
    }

    @Synchronized fun setStatus(value: GuardStatusV34, message: String = "") {
        status = value; error = message; refreshSystemPolicy()
        // The movement controller receives: on or starting, the error text, whether any network is
        // present, and the transport name.
        movements.connectionState(status == GuardStatusV34.ON, status == GuardStatusV34.STARTING, error, transport != TransportV34.OFFLINE, transport.name)
        publish()
    }

    @Synchronized fun refreshSystemPolicy() {
        // Both become false when no service is set.
        alwaysOn = service?.alwaysOnV48() == true
        lockdown = service?.lockdownV48() == true
    }

    @Synchronized fun permissionChanged() {
        // Drops the callbacks and registers them again only if a watcher or the service still
        // needs them, then re-reads network state.
        unobserve(); if (watchers > 0 || service != null) observe(); refreshNetwork(); refreshSystemPolicy(); publish()
    }

    @Synchronized fun noteError(message: String) { error = message; publish() }

    fun hasPermission(name: String) = context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
    fun permissionAsked(name: String) = prefs.getBoolean("asked:$name", false)
    fun rememberPermission(name: String) = prefs.edit().putBoolean("asked:$name", true).apply()
    /**
     * True only when both the running SDK and the app's target SDK are at least 37.
     */
    fun localPermissionRequired() = Build.VERSION.SDK_INT >= 37 && context.applicationInfo.targetSdkVersion >= 37
    fun needsLocalPermission() = localPermissionRequired() && !hasPermission("android.permission.ACCESS_LOCAL_NETWORK")
    fun desired() = wanted
    fun setDesired(value: Boolean) { wanted = value; prefs.edit().putBoolean("wanted_v48", value).apply() }
    /**
     * Falls back to 0 when the global boot count cannot be read.
     */
    private fun bootCount() = runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0) }.getOrDefault(0)
    /**
     * Returns 0 when no pause is set. Otherwise the pause gets wall-clock time, elapsed realtime
     * and the boot count to work out what remains.
     */
    fun remainingPause(): Long = pause?.remaining(System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount()) ?: 0L
    /**
     * The pause is also stored as JSON, so it survives a restart of the process.
     */
    fun setPause(minutes: Int) { pause = NetworkPauseV48.create(minutes, System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount()).also { prefs.edit().putString("pause_v48", it.json()).apply() } }
    fun clearPause() { pause = null; prefs.edit().remove("pause_v48").apply() }

    @Synchronized fun refreshApps() {
        // Coalesces requests: while a scan is queued, further calls return at once.
        if (catalogQueued) return
        catalogQueued = true
        // Captured now and compared when the scan finishes, to detect package changes that
        // happened in between.
        val epoch = catalogEpoch
        catalogWorker.execute {
            val result = runCatching {
                val manager = context.packageManager
                // Only other apps that hold the INTERNET permission are listed.
                val installed = manager.getInstalledApplications(PackageManager.GET_META_DATA)
                    .filter { it.packageName != context.packageName && manager.checkPermission(Manifest.permission.INTERNET, it.packageName) == PackageManager.PERMISSION_GRANTED }
                // The number of packages per uid. groupSize tells the UI that apps share one uid,
                // and so share one rule.
                val packageCounts = installed.groupingBy { it.uid }.eachCount()
                val tr = Collator.getInstance(Locale.forLanguageTag("tr-TR"))
                // Labels are cut to 100 characters.
                installed.map { NetworkAppV34(it.packageName, it.loadLabel(manager).toString().take(100), it.uid, (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0, groupSize = packageCounts[it.uid] ?: 1) }
                // User apps first, then names in Turkish collation order.
                    .sortedWith(compareBy<NetworkAppV34> { it.system }.thenComparator { a, b -> tr.compare(a.name, b.name) })
            }
            // The results are applied under the lock, because readers of the catalog and rules
            // hold the same monitor.
            synchronized(this) {
                catalogQueued = false
                // A stale scan is thrown away and a fresh one queued. appsLoading stays true until
                // that one finishes.
                if (epoch != catalogEpoch) { refreshApps(); return@synchronized }
                result.onSuccess { catalog = it; appsError = ""; rebuildRules() }
                // On failure the previous catalog and rules stay in place, and only the error text
                // is set.
                if (result.isFailure) appsError = "Uygulama listesi alınamadı. Yenileyin."
                appsLoading = false
                movements.refresh()
                publish()
            }
        }
    }

    /**
     * Starting from RuleV34(), each package of a uid that has a saved rule can only turn a
     * transport off; a missing key counts as true. For example, packages saved as {wifi:false} and
     * {mobile:false} on one uid give a rule with both transports off.
     */
    private fun rebuildRules() {
        val grouped = linkedMapOf<Int, RuleV34>()
        catalog.forEach { app ->
            val packageRule = savedRules.optJSONObject(app.packageName) ?: return@forEach
            val current = grouped[app.uid] ?: RuleV34()
            grouped[app.uid] = RuleV34(
                current.wifi && packageRule.optBoolean("wifi", true),
                current.mobile && packageRule.optBoolean("mobile", true),
            )
        }
        activeRules = grouped.toMap()
        // Apps without any saved rule show RuleV34().
        renderedApps = catalog.map { it.copy(rule = activeRules[it.uid] ?: RuleV34()) }
        // For example, three packages on one uid show as the first package's name followed by "ve
        // 2 uygulama".
        names = catalog.groupBy { it.uid }.mapValues { values -> if (values.value.size == 1) values.value[0].name else "${values.value[0].name} ve ${values.value.size - 1} uygulama" }
    }

    @Synchronized fun rule(packageName: String, rule: RuleV34) {
        // Below Android 10 the request is rejected with an error, and nothing is saved.
        if (Build.VERSION.SDK_INT < 29) {
            noteError("Uygulama kuralları Android 10 ve üzerini gerektirir.")
            return
        }
        // A package name not found in the current catalog is ignored silently.
        val application = catalog.firstOrNull { it.packageName == packageName } ?: return
        // The same rule is written for every package on the uid, so the AND in rebuildRules cannot
        // be undone by a sibling's older rule.
        catalog.filter { it.uid == application.uid }.forEach { savedRules.put(it.packageName, JSONObject().put("wifi", rule.wifi).put("mobile", rule.mobile)) }
        prefs.edit().putString("rules", savedRules.toString()).apply()
        rebuildRules(); service?.policyChanged(); publish()
    }

    /**
     * Called without the lock. It reads only the volatile transport, activeRules and
     * unknownBlocked fields.
     */
    fun allowed(uid: Int): Boolean = RulePolicyV34.allowed(uid, transport, activeRules, unknownBlocked)

    @Synchronized fun setUnknownBlocked(value: Boolean) { unknownBlocked = value; prefs.edit().putBoolean("block_unknown_v48", value).apply(); service?.policyChanged(); publish() }
    /**
     * Returns early when the value is unchanged, so the service is not asked to reload for
     * nothing.
     */
    @Synchronized fun setPlainHttpBlocked(enabled: Boolean) { if (plainHttpBlocked == enabled) return; plainHttpBlocked = enabled; prefs.edit().putBoolean("block_plain_http", enabled).apply(); service?.policyChanged(); publish() }

    fun transferred(uid: Int, up: Int, down: Int, stamp: String? = null) {
        // Negative counts and zero-byte reports are ignored.
        if (up < 0 || down < 0 || (up == 0 && down == 0)) return
        synchronized(this) {
            // Once 4096 uids are tracked, bytes from any new uid go to the shared -1 entry, which
            // bounds memory and the saved summary.
            rollover(); val key = if (bytes.size >= 4096 && uid !in bytes) -1 else uid
            bytes.getOrPut(key) { longArrayOf(0, 0) }.also { it[0] += up; it[1] += down }; dirty = true
        }
        // The movement controller is called outside the lock.
        movements.transferred(uid, transport.name, up, down, stamp)
    }

    /**
     * Uids not in the catalog fall back to the app's own name when the uid is this process, and to
     * a generic label otherwise.
     */
    private fun appName(uid: Int) = names[uid] ?: if (uid == android.os.Process.myUid()) "ANTIVIX" else "Uygulaması belirlenemeyen bağlantı"

    fun blocked(uid: Int, domain: String, threat: ThreatV34?, stamp: String? = null) {
        // The message comes from the threat's text if there is one. Without a threat, a negative
        // uid means the unknown-connection rule blocked it, and any other uid means the app's
        // access is off.
        val display = threat?.kind?.text ?: if (uid < 0) "Belirlenemeyen bağlantı kuralıyla engellendi." else "Uygulamanın internet erişimi kapalı."
        // Threat kinds other than malware and phishing, and blocks without a threat, are all
        // recorded as RULE.
        val eventKind = when (threat?.kind) {
            ThreatKindV34.MALWARE -> NetworkEventKindV48.MALWARE
            ThreatKindV34.PHISHING -> NetworkEventKindV48.PHISHING
            else -> NetworkEventKindV48.RULE
        }
        synchronized(this) {
            rollover()
            // The domain is cut to 253 characters, the longest DNS name allowed.
            ledger.record(NetworkEventV34(System.currentTimeMillis(), appName(uid), uid, domain.take(253),
                display, threat?.source.orEmpty(), threat?.listedDomain.orEmpty(), threat != null, kind = eventKind, attribution = stamp.orEmpty()))
            dirty = true
        }
        // Reported outside the lock. The fourth argument is false here because this is not a
        // plain-HTTP block.
        movements.blocked(uid, domain, threat != null, false, threat?.source.orEmpty(), threat?.listedDomain.orEmpty(), threat?.kind?.text.orEmpty(), stamp)
    }

    fun blockedHttp(uid: Int, domain: String, stamp: String? = null) {
        // Uses the same ledger path as blocked(), but with a fixed message, no list source and no
        // threat.
        synchronized(this) { rollover(); ledger.record(NetworkEventV34(System.currentTimeMillis(), appName(uid), uid, domain.take(253), "Şifresiz HTTP bağlantısı engellendi.", "", "", false, true, attribution = stamp.orEmpty())); dirty = true }
        movements.blocked(uid, domain, false, true, "", "", "", stamp)
    }

    @Synchronized fun exception(domain: String, enabled: Boolean, minutes: Int = 15) {
        // Domains that DomainsV34.normalize rejects are ignored.
        val normalized = DomainsV34.normalize(domain) ?: return
        if (enabled) {
            // Only 15 or 60 minutes, or 0 for permanent, are accepted. Any other value throws
            // IllegalArgumentException.
            require(minutes in setOf(15, 60, 0))
            // A domain is kept in at most one of the two sets. For example, 15 minutes stores now
            // + 900000 ms and removes any permanent entry; turning an exception off removes it
            // from both.
            if (minutes == 0) { threats.exceptions = threats.exceptions + normalized; threats.temporaryExceptions = threats.temporaryExceptions - normalized }
            else { threats.exceptions = threats.exceptions - normalized; threats.temporaryExceptions = threats.temporaryExceptions + (normalized to System.currentTimeMillis() + minutes * 60_000L) }
        } else { threats.exceptions = threats.exceptions - normalized; threats.temporaryExceptions = threats.temporaryExceptions - normalized }
        persistAllowances(); service?.policyChanged(); publish()
    }

    private fun persistAllowances() {
        // Timed exceptions are saved as a JSON object mapping each domain to its expiry millis,
        // which init reads back.
        prefs.edit().putStringSet("exceptions", threats.exceptions)
            .putString("temporary_exceptions_v48", JSONObject(threats.temporaryExceptions).toString()).apply()
    }

    /**
     * The value is not checked here. Init accepts only 1, 7 or 30 when it reads the value back.
     * The summary is saved at once instead of waiting for tick.
     */
    @Synchronized fun setRetention(days: Int) { ledger.setRetention(days, System.currentTimeMillis()); prefs.edit().putInt("retention_v48", days).apply(); dirty = true; saveSummary(); publish() }
    @Synchronized fun clearEvents() { ledger.clear(); dirty = true; saveSummary(); publish() }

    fun trustCurrent(enabled: Boolean) {
        synchronized(this) {
            // Both the hashed SSID and the settings fingerprint are needed. Without them the
            // network cannot be matched or compared later.
            if (wifi.identity.isBlank() || wifi.fingerprint.isBlank()) { noteError("Ağ adı alınamadı. Önce ağ bilgisi iznini verin."); return }
            if (enabled) {
                // The fingerprint becomes the baseline that inspectWifi compares against. The
                // readable details allow per-setting differences to be shown.
                baselines.put(wifi.identity, wifi.fingerprint)
                trustedDetails.put(wifi.identity, JSONObject(wifi.details))
            } else {
                baselines.remove(wifi.identity)
                trustedDetails.remove(wifi.identity)
            }
            prefs.edit().putString("trusted", baselines.toString())
                .putString("trusted_details_v48", trustedDetails.toString()).apply(); lastWarning = ""
            // Re-evaluating now updates the trusted and changed flags shown for the current
            // network.
            refreshNetwork(); publish()
        }
    }

    private fun saveSummary() {
        // Every caller holds the lock, so the ledger and byte counters are serialized into strings
        // here as one consistent snapshot.
        val json = ledger.summary()
        val array = JSONArray(); bytes.forEach { (uid, values) -> array.put(JSONObject().put("uid", uid).put("up", values[0]).put("down", values[1])) }
        json.put("bytes", array)
        val summary = json.toString(); val events = ledger.json().toString()
        // Writing happens off the caller's thread; a failed commit marks the summary dirty again.
        dirty = false; lastSave = System.currentTimeMillis()
        // commit() blocks until written, so it runs on the storage thread. A failure re-takes the
        // lock to mark the data dirty for the next tick.
        storage.execute {
            if (!prefs.edit().putString("summary", summary).putString("events", events).commit()) synchronized(this@NetworkControllerV34) {
                dirty = true; storageError = "Ağ geçmişi kaydedilemedi. Cihazdaki boş alanı kontrol edin."; publish()
            }
        }
    }

    /**
     * Saves only if something changed, then asks the movement controller to flush its own data.
     */
    @Synchronized fun flush() { if (dirty) saveSummary(); movements.flush() }

    @Synchronized internal fun publish() {
        val now = System.currentTimeMillis(); val lists = listOf("malware" to threats.malware, "phishing" to threats.phishing)
        // Lists count as ready only when both indexes are loaded. The update time shown is the
        // older of the two fetch times.
        val ready = lists.all { it.second != null }
        val updated = if (ready) lists.minOf { it.second!!.fetchedAt } else 0L
        // Permanent and timed exceptions are merged, filtered by active(now) and sorted by domain.
        val currentPermits = (threats.exceptions.map { NetworkAllowanceV48(it) } + threats.temporaryExceptions.map { NetworkAllowanceV48(it.key, it.value) })
            .filter { it.active(now) }.sortedBy { it.domain }
        val summary = ledger.counts
        // Heaviest users come first, ranked by upload plus download.
        val usage = bytes.map { (uid, value) -> NetworkUsageV34(uid, appName(uid), value[0], value[1]) }.sortedByDescending { it.upload + it.download }
        val recentEvents = ledger.events(now)
        val encryptedDns = currentPermits.map { it.domain }.toSet()
        val hasLocal = hasPermission("android.permission.ACCESS_FINE_LOCATION")
        // Below Android 13, notifications need no runtime permission, so this is true there.
        val canNotify = !(Build.VERSION.SDK_INT >= 33 && !hasPermission("android.permission.POST_NOTIFICATIONS"))
        // Each list row shows a download in progress only for the list whose name is in
        // downloading.
        mutable.value = NetworkUiV34(status, error, wifi, renderedApps, appsLoading, appsError, summary.total, usage, recentEvents, ready, updating, updateError, updated, encryptedDns, otherVpn,
            hasLocal, canNotify, plainHttpBlocked, summary, listOf(
                NetworkListV48("malware", "HaGeZi TIF Medium", lists[0].second?.count ?: 0, lists[0].second?.fetchedAt ?: 0, listErrors["malware"] ?: "", updating && downloading == "malware"),
                NetworkListV48("phishing", "PhishDestroy", lists[1].second?.count ?: 0, lists[1].second?.fetchedAt ?: 0, listErrors["phishing"] ?: "", updating && downloading == "phishing"),
            ), currentPermits, ledger.retentionDays, unknownBlocked, remainingPause(), alwaysOn, lockdown, downloadBytes, downloadTotal, downloading, storageError)
    }

    private fun loadLists() {
        listOf("malware", "phishing").forEach { name ->
            runCatching {
                // The malware list uses its own index file name; the phishing list uses
                // phishing.idx.
                val file = File(directory, if (name == "malware") "security_v51.idx" else "$name.idx")
                // If the index is missing or fails to load, the bundled gzip asset is unpacked to
                // a .seed file. It is loaded and only then moved atomically over the index, and
                // the finally block removes any seed left behind.
                val loaded = runCatching { if (file.exists()) DomainIndexV34.load(file) else null }.getOrNull() ?: run {
                    val seed = File(directory, "$name.seed")
                    try {
                        val seedAsset = if (name == "malware") "antivix_network_v51/security.idx.gz" else "antivix_network_v34/$name.idx.gz"
                        GZIPInputStream(context.assets.open(seedAsset)).use { input -> seed.outputStream().use { input.copyTo(it) } }
                        // The bundled seed is loaded before it replaces the index file.
                        DomainIndexV34.load(seed).also { Files.move(seed.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                    } finally { seed.delete() }
                }
                // A list that fails in both ways stays null and gets an error entry, and the other
                // list still loads.
                if (name == "malware") threats.malware = loaded else threats.phishing = loaded
            }.onFailure { synchronized(this) { listErrors[name] = "Liste açılamadı. Güncellemeyi deneyin." } }
        }
        synchronized(this) {
            // The general error stays set until both lists are present.
            updateError = if (threats.malware != null && threats.phishing != null) "" else "Koruma verileri hazırlanamadı. Adres listelerini güncelleyin."
            publish()
        }
    }

    @Synchronized fun updateLists(force: Boolean = false) {
        // Only one update runs at a time. A call made during an update is dropped rather than
        // queued.
        if (updating) return
        // Without a network, only a forced update reports an error; automatic checks return
        // silently.
        val selected = network ?: run { if (force) { updateError = "İnternet bağlantısı bekleniyor."; publish() }; return }
        // Automatic updates run only on networks marked not metered.
        if (!force && cm.getNetworkCapabilities(selected)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true) return
        val latest = state.value.listUpdated
        // An automatic update is skipped when the older list was fetched less than 8 hours ago.
        if (!force && latest > 0 && System.currentTimeMillis() - latest < TimeUnit.HOURS.toMillis(8)) return
        // Automatic attempts are at least 15 minutes apart. An attempt at time t allows the next
        // one after t + 15 minutes.
        if (!force && prefs.getLong("last_attempt", 0) + TimeUnit.MINUTES.toMillis(15) > System.currentTimeMillis()) return
        // The attempt time is stored before downloading, so a failed attempt still counts toward
        // the 15-minute gap.
        prefs.edit().putLong("last_attempt", System.currentTimeMillis()).apply(); updating = true; updateError = ""; downloadBytes = 0; downloadTotal = 0; publish()
        io.execute {
            var failures = 0
            // A "list_url_<name>" setting replaces a source address (tests point it at a loopback server).
            listOf("malware" to ThreatFeedV51.URL,
                "phishing" to "https://raw.githubusercontent.com/phishdestroy/destroylist/main/rootlist/formats/primary_active/domains.txt").map { (name, url) -> name to (prefs.getString("list_url_$name", null) ?: url) }.forEach { (name, url) ->
                val temporary = File(directory, "$name.new")
                synchronized(this) { downloading = name; downloadBytes = 0; downloadTotal = 0; publish() }
                try {
                    // The network is read again for each list, so losing it between lists fails
                    // only the remaining ones.
                    val active = network ?: throw IOException("Bağlantı yok.")
                    // The connection opens on the chosen network, which refreshNetwork never picks
                    // from VPN transports. This keeps the download off any VPN.
                    val connection = active.openConnection(URL(url)) as HttpURLConnection
                    // Redirects are not followed, so any non-200 answer, including a 3xx, fails
                    // this list.
                    connection.connectTimeout = 20_000; connection.readTimeout = 30_000; connection.instanceFollowRedirects = false
                    connection.setRequestProperty("User-Agent", "Antivix/51-security-list")
                    try {
                        if (connection.responseCode != 200) throw IOException("Liste alınamadı.")
                        // contentLengthLong is -1 when the server sends no length. It is shown as
                        // 0 total, and the truncation check below is skipped.
                        val expected = connection.contentLengthLong
                        synchronized(this) { downloadTotal = expected.coerceAtLeast(0) }
                        val stream = NetworkControllerV34CountingInputStream(this, connection.inputStream)
                        // Counting the received bytes lets a truncated download be detected.
                        val parsed = stream.bufferedReader().use {
                            val minimum = if (name == "malware") 1_000 else 100
                            DomainIndexV34.build(it, temporary, System.currentTimeMillis(), minimum)
                        }
                        val count = stream.count
                        // A body shorter or longer than the declared length is rejected before the
                        // new index replaces the old one.
                        if (expected > 0 && count != expected) throw IOException("Liste eksik geldi.")
                        val destination = File(directory, if (name == "malware") "security_v51.idx" else "$name.idx")
                        // The atomic replace means readers see either the old index file or the
                        // complete new one.
                        Files.move(
                            temporary.toPath(),
                            destination.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                        if (name == "malware") threats.malware = parsed else threats.phishing = parsed
                        synchronized(this) { listErrors.remove(name); downloadBytes = count }
                        service?.policyChanged()
                    } finally { connection.disconnect() }
                } catch (e: Exception) {
                    // The existing index and in-memory list stay in use, and the other list is
                    // still attempted.
                    failures++; synchronized(this) { listErrors[name] = "Yenilenemedi; son sağlam liste korunuyor." }
                } finally { temporary.delete() }
            }
            // A single failed list is enough to set the combined error.
            synchronized(this) { updating = false; downloading = ""; updateError = if (failures > 0) "Bazı listeler yenilenemedi. Kaynak ayrıntılarını kontrol edin." else ""; publish() }
        }
    }

    private fun observe() {
        // From Android 12, capabilities delivered to a callback carry Wi-Fi details such as the
        // SSID only when this flag is given.
        val first = if (Build.VERSION.SDK_INT >= 31) object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            override fun onAvailable(network: Network) = update(network); override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(network, capabilities)
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = update(network); override fun onLost(network: Network) = lost(network)
        } else object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network); override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(network, capabilities)
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = update(network); override fun onLost(network: Network) = lost(network)
        }
        try {
            // The request asks for internet-capable, non-VPN networks only, so the guard's own
            // tunnel is not reported.
            cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), first); callback = first
            // A second callback follows the system default network, because the active network
            // drives the choice in refreshNetwork.
            val defaults = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { synchronized(this@NetworkControllerV34) { refreshNetwork(); publish() } }
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { synchronized(this@NetworkControllerV34) { refreshNetwork(); publish() } }
                override fun onLost(network: Network) { synchronized(this@NetworkControllerV34) { refreshNetwork(); publish() } }
            }
            cm.registerDefaultNetworkCallback(defaults); defaultCallback = defaults
        } catch (e: Exception) { error = "Bağlantı bilgisi alınamadı." }
        // The receiver is registered once and kept until unobserve.
        if (packagesReceiver == null) {
            val receiver = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) {
                // The uid-based rules and names are cleared right away. Until the new scan
                // arrives, a reinstalled package's uid cannot inherit an old rule.
                synchronized(this@NetworkControllerV34) { catalogEpoch++; activeRules = emptyMap(); renderedApps = emptyList(); names = emptyMap(); appsLoading = true }
                movements.packagesChanged(); refreshApps() }
            }
            // From Android 13 an explicit export flag is required; the receiver is registered as
            // not exported.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, IntentFilter().apply { addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_REPLACED); addDataScheme("package") }, Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(receiver, IntentFilter().apply { addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_REPLACED); addDataScheme("package") })
            packagesReceiver = receiver
        }
    }

    private fun unobserve() {
        // Unregister failures are ignored and the fields are cleared anyway, so observe() can
        // register fresh callbacks.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }; callback = null
        defaultCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }; defaultCallback = null
        packagesReceiver?.let { runCatching { context.unregisterReceiver(it) } }; packagesReceiver = null
        // Cached capabilities are dropped so a later refresh queries the system again.
        knownCaps.clear()
    }

    /**
     * By default the capabilities are looked up again. Callbacks that provide them use the
     * delivered copy, which may include location-gated fields.
     */
    @Synchronized private fun update(network: Network, capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(network)) { if (capabilities != null) knownCaps[network] = capabilities; refreshNetwork(); publish() }
    /**
     * Remembered SSIDs and security types are forgotten with the network.
     */
    @Synchronized private fun lost(network: Network) { knownCaps.remove(network); rememberedNames.remove(network); rememberedSecurity.remove(network); refreshNetwork(); publish() }
    private val knownCaps = linkedMapOf<Network, NetworkCapabilities>()

    @Synchronized fun refreshNetwork() {
        val allNetworks = cm.allNetworks
        val candidates = allNetworks.mapNotNull { candidate ->
            val capabilities = knownCaps[candidate] ?: cm.getNetworkCapabilities(candidate)
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) null
            else candidate to capabilities
        }
        // The system's active network wins. Otherwise networks are scored as validated +10 plus
        // Wi-Fi +2 or any other transport +1, so a validated mobile network (11) beats an
        // unvalidated Wi-Fi network (2).
        val selected = candidates.firstOrNull { it.first == cm.activeNetwork }
            ?: candidates.maxByOrNull { (_, c) -> (if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0) +
                    (if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 1) }
        // Any VPN network counts as another VPN only while the guard is neither on nor starting,
        // because its own tunnel is a VPN too.
        otherVpn = allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true } && status != GuardStatusV34.ON && status != GuardStatusV34.STARTING
        val old = network; network = selected?.first; val capabilities = selected?.second
        transport = when {
            capabilities == null -> TransportV34.OFFLINE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TransportV34.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TransportV34.MOBILE
            else -> TransportV34.OTHER
        }
        movements.connectionState(status == GuardStatusV34.ON, status == GuardStatusV34.STARTING, error, transport != TransportV34.OFFLINE, transport.name)
        // inspectWifi reads the transport field that was just set, so it must run after the
        // assignment above.
        wifi = inspectWifi(selected?.first, capabilities)
        val properties = selected?.first?.let { cm.getLinkProperties(it) }
        // The DNS servers and proxy of the chosen network, as one comparable string.
        val signature = "${properties?.dnsServers}|${properties?.httpProxy}"
        // Tell the VPN service when the underlying network or its DNS/proxy settings change.
        if (old != selected?.first || signature != linkSignature) {
            linkSignature = signature
            service?.underlyingChanged(selected?.first)
        }
        // A warning is sent only while the guard is on and the network differs from its trusted
        // baseline.
        if (wifi.changed && status == GuardStatusV34.ON) {
            val key = wifi.identity + wifi.fingerprint
            // The same network and fingerprint warn at most once every 12 hours; a different one
            // warns at once.
            if (key != lastWarning || System.currentTimeMillis() - lastWarningAt > TimeUnit.HOURS.toMillis(12)) {
                lastWarning = key; lastWarningAt = System.currentTimeMillis(); notifyChange(wifi.name, wifi.changeMessage)
            }
        }
    }

    private fun inspectWifi(selected: Network?, capabilities: NetworkCapabilities?): WifiStateV34 {
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val captive = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        // Non-Wi-Fi networks report only their transport and their validation and captive-portal
        // state.
        if (transport != TransportV34.WIFI) return WifiStateV34(transport, internet = validated, portal = captive)
        val manager = context.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION")
        val info = if (Build.VERSION.SDK_INT >= 29) capabilities?.transportInfo as? WifiInfo else manager?.connectionInfo
        // Quotes around the SSID are stripped, and the "<unknown ssid>" placeholder or a blank
        // name counts as no name.
        val ssid = info?.ssid?.trim('"')?.takeUnless { it == "<unknown ssid>" || it.isBlank() }.orEmpty()
        if (selected != null && ssid.isNotEmpty()) rememberedNames[selected] = ssid
        val displayed = ssid.ifBlank { selected?.let { rememberedNames[it] }.orEmpty() }
        // The security type is read only from Android 12; -1 means unknown, and a remembered value
        // for the network is used instead.
        val currentSecurity = if (Build.VERSION.SDK_INT >= 31) {
            @Suppress("DEPRECATION") info?.currentSecurityType ?: -1
        } else -1
        if (currentSecurity >= 0 && selected != null) rememberedSecurity[selected] = currentSecurity
        val effectiveSecurity = when {
            currentSecurity >= 0 -> currentSecurity
            selected != null -> rememberedSecurity[selected] ?: -1
            else -> -1
        }
        val tone = WifiSecurityV34.tone(effectiveSecurity)
        // Only the SHA-256 of the SSID is used as the key, so stored baselines hold no readable
        // network names.
        val identity = if (displayed.isNotEmpty()) sha(displayed) else ""
        val properties = selected?.let { cm.getLinkProperties(it) }
        // The fingerprint hashes security type, sorted DNS addresses, private DNS name and proxy.
        // Sorting keeps a reordered DNS list from counting as a change.
        val fingerprint = if (identity.isEmpty() || properties == null) "" else {
            val proxy = properties.httpProxy?.let { "${it.host.orEmpty()}:${it.port}:${it.pacFileUrl}" }.orEmpty()
            val privateDns = if (Build.VERSION.SDK_INT >= 28) properties.privateDnsServerName.orEmpty() else ""
            val dns = properties.dnsServers.map { it.hostAddress }.sorted().joinToString(",")
            sha("$effectiveSecurity|$dns|$privateDns|$proxy")
        }
        val expected = baselines.optString(identity)
        // A change needs both a stored baseline and a current fingerprint. A network without a
        // baseline is never reported as changed.
        val changed = expected.isNotEmpty() && fingerprint.isNotEmpty() && expected != fingerprint
        val securityText = when (tone) { WifiToneV34.STRONG -> "Güçlü"; WifiToneV34.ENCRYPTED -> "Şifreli"; WifiToneV34.OPEN -> "Yok"; WifiToneV34.WEAK -> "Eski"; else -> "Bilgi alınamadı" }
        val dnsText = properties?.dnsServers.orEmpty().mapNotNull { it.hostAddress }.joinToString(", ")
        val privateDnsText = if (Build.VERSION.SDK_INT >= 28) properties?.privateDnsServerName?.takeIf { it.isNotBlank() }.orEmpty() else ""
        val proxyText = properties?.httpProxy?.let { "${it.host.orEmpty()}:${it.port}" } ?: "Yok"
        val details = linkedMapOf("Şifreleme" to securityText, "DNS" to dnsText.ifBlank { "Bilgi alınamadı" }, "Özel DNS" to privateDnsText.ifBlank { "Adı bildirilmedi" }, "Proxy" to proxyText)
        val previous = trustedDetails.optJSONObject(identity)
        // With stored trusted details, each changed detail is listed; otherwise a general note is shown.
        val differences = if (!changed) emptyList() else if (previous == null)
            listOf("Önceki sürümde kaydedilen bağlantı ayarlarından farklı.")
        else details.mapNotNull { (name, current) -> previous.optString(name).takeIf { it.isNotBlank() && it != current }?.let { "$name: $it → $current" } }
        return WifiStateV34(transport, displayed, tone, validated, captive, expected.isNotEmpty(), changed,
            if (changed) "Kayıtlı ağın bağlantı ayarları değişti." else "", identity, fingerprint, details, differences)
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes.
     */
    private fun sha(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun notifyChange(name: String, message: String) {
        // Without notification permission on Android 13 and later, the warning is skipped
        // silently; the state still shows the change.
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission("android.permission.POST_NOTIFICATIONS")) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists does not change it, so this is repeated on every
        // warning.
        manager.createNotificationChannel(NotificationChannel("antivix_network_alerts_v34", "Ağ değişiklikleri", NotificationManager.IMPORTANCE_DEFAULT))
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // The fixed request code and notification id make each new warning replace the previous
        // one.
        val pending = launch?.let { PendingIntent.getActivity(context, 3403, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        manager.notify(3403, NotificationCompat.Builder(context, "antivix_network_alerts_v34").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Ağ ayarları değişti").setContentText("$name · $message").setAutoCancel(true).setContentIntent(pending).build())
    }

    companion object {
        @Volatile private var instance: NetworkControllerV34? = null
        /**
         * Double-checked locking on the volatile instance, so only one controller is ever built.
         */
        fun get(context: Context): NetworkControllerV34 = instance ?: synchronized(this) { instance ?: NetworkControllerV34(context.applicationContext).also { instance = it } }
    }
}
