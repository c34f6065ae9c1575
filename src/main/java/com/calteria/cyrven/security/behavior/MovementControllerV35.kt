/*
 * Records per-app network activity reported from other threads and turns it into 15-minute per-app
 * windows, daily coverage records and incidents, which are saved through MovementStoreV35 and
 * exposed as a MovementUiV35 StateFlow. The recording methods (transferred, connection, host,
 * exposedCredentials, blocked) only add to three small maps under `lock`. A single scheduled
 * worker thread runs tick, which does the real work in a fixed order: open and load the store,
 * refresh the installed-package catalog, read usage events, extend coverage, drain the recorded
 * maps into window counters and incidents, close finished windows, prune, save and publish. Every
 * other mutable collection is touched only by that worker thread, so those collections need no
 * lock. One shared instance comes from get().
 */
package com.calteria.cyrven.security.behavior

import android.Manifest
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor is private, so get() is the only way to create an instance, and it always passes
 * the application context.
 */
class MovementControllerV35 private constructor(private val context: Context) {
    /**
     * Because there is a single thread, tick, save, publish and the queued public actions never
     * run at the same time. The daemon flag keeps this thread from holding the process open.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "Antivix-movements").apply { isDaemon = true }
    }
    /**
     * Number of attached viewers. While it is above zero, catalog and usage reads keep running
     * even when protection is off, and notify() posts nothing.
     */
    private val viewers = AtomicInteger()
    private val mutable = MutableStateFlow(MovementUiV35())
    val state: StateFlow<MovementUiV35> = mutable
    /**
     * True only while protection is on and the device is online. Every recording method except
     * blocked() returns early while this is false.
     */
    @Volatile private var active = false
    @Volatile private var preparing = false
    @Volatile private var currentTransport = ""
    @Volatile private var pause = "Ağ korumasını açarak izlemeyi başlatın."
    /**
     * Written and read from several threads, so the whole map is swapped rather than edited. It is
     * empty after packagesChanged() until readCatalog finishes, and during that time attributed()
     * returns null.
     */
    @Volatile private var uidApps: Map<Int, MovementAppV35> = emptyMap()
    @Volatile private var refreshRequested = true
    /**
     * Bumped by packagesChanged(). readCatalog compares it before and after its scan so that a
     * scan overlapping a package change is thrown away.
     */
    private val catalogEpoch = AtomicInteger()
    /**
     * Guards incoming, denials and exposedAuth, the only maps that caller threads write.
     */
    private val lock = Any()
    private val incoming = linkedMapOf<String, Counter>()
    private val denials = linkedMapOf<String, Denial>()
    private val exposedAuth = linkedMapOf<String, Auth>()
    /**
     * Window-level counters built by drain(). Their keys have no 10-second slice part, so every
     * slice of the same 15-minute window adds into one counter.
     */
    private val current = linkedMapOf<String, Counter>()
    /**
     * Milliseconds of coverage per 15-minute bucket start, capped at one bucket length.
     * finishWindows drops a bucket 30 s after it ends.
     */
    private val coveredBuckets = linkedMapOf<Long, Long>()
    private var failure = ""

    /**
     * Once initialized is true, the store is never reopened. Until then, tick retries opening it
     * at most once per lastInit interval of 60 s.
     */
    private var initialized = false
    private var lastInit = 0L
    private var store: MovementStoreV35? = null
    private val incidents = linkedMapOf<String, MovementIncidentV35>()
    private val history = mutableListOf<MovementWindowV35>()
    private val coverage = linkedMapOf<String, MovementCoverageV35>()
    private var catalog = listOf<MovementAppV35>()
    /**
     * Tells publish() to recount learnedApps. It is set whenever the catalog, history or pruned
     * data changes.
     */
    private var learnedDirty = true
    private var notifications = true
    /**
     * The dirty sets and flags hold keys changed since the last successful save(). save() writes
     * only these entries and clears them after the transaction returns.
     */
    private val dirtyIncidents = linkedSetOf<String>()
    private val dirtyWindows = linkedMapOf<String, MovementWindowV35>()
    private val dirtyCoverage = linkedSetOf<String>()
    private var dirtyCatalog = false
    private var dirtySettings = false
    private var lastCatalog = 0L
    private var lastUsage = 0L
    private val visibilityTimeline = MovementVisibilityV35()
    private val heartbeat = MovementHeartbeatV35()
    /**
     * Bumped whenever active or the transport changes, and passed to heartbeat.advance together
     * with the clock readings.
     */
    private val coverageEpoch = AtomicInteger()
    private var lastPrune = 0L
    private var lastSave = 0L
    private var lastNotification = 0L
    private var usageAccess = false
    private var usageAvailable = false
    private var learnedApps = 0

    /**
     * Runs one tick at once and then one every 10 s. Fixed delay means a slow tick pushes the next
     * one back instead of stacking runs.
     */
    init {
        worker.execute { tick() }
        worker.scheduleWithFixedDelay({ tick() }, 10, 10, TimeUnit.SECONDS)
    }

    /**
     * Forces a catalog read on the next tick. Each attach() needs a matching detach(), or
     * notifications stay suppressed.
     */
    fun attach() {
        viewers.incrementAndGet()
        refreshRequested = true
        worker.execute { tick() }
    }

    fun detach() {
        // Clamped so that an unmatched detach() cannot drive the count below zero.
        viewers.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    fun refresh() {
        refreshRequested = true
        worker.execute { tick() }
    }

    /**
     * Clears attribution at once, so traffic from a reinstalled or removed package is not credited
     * to the stale entry while the catalog is re-read.
     */
    fun packagesChanged() {
        catalogEpoch.incrementAndGet()
        uidApps = emptyMap()
        refresh()
    }

    /**
     * Example: on=true, online=false gives active=false and picks the waiting-for-internet
     * message. A message string is shown only when the service is neither starting nor waiting to
     * go online.
     */
    fun connectionState(on: Boolean, starting: Boolean, message: String, online: Boolean, transport: String = "") {
        val next = on && online
        // Only a change in active or preparing schedules an immediate tick. A transport change
        // alone bumps coverageEpoch and waits for the next scheduled tick.
        val changed = active != next || preparing != starting
        if (active != next || currentTransport != transport) coverageEpoch.incrementAndGet()
        active = next
        preparing = starting
        currentTransport = transport
        pause = when {
            starting -> "Ağ koruması hazırlanıyor."
            on && !online -> "İnternet bağlantısı bekleniyor."
            message.isNotBlank() -> message
            else -> "Ağ korumasını açarak izlemeyi başlatın."
        }
        if (changed) worker.execute { tick() }
    }

    /**
     * Returns an empty result when the uid has no catalog entry.
     */
    fun attribution(uid: Int) = uidApps[uid]?.let { movementAttributionV35(it) }.orEmpty()

    /**
     * Returns null when the uid is unknown or movementAttributionMatchesV35 rejects the stamp. The
     * caller then files the traffic under "unknown".
     */
    private fun attributed(uid: Int, stamp: String?): MovementAppV35? {
        return uidApps[uid]?.takeIf { movementAttributionMatchesV35(it, stamp) }
    }

    // Raw traffic is grouped into 15-minute windows and 10-second slices.
    private fun counter(uid: Int, transport: String, now: Long, stamp: String?): Counter {
        val app = attributed(uid, stamp)
        // Floors to the window start. Example: now=1_000_950_000 gives start=1_000_800_000 and
        // slice now/10_000=100_095, so events 10 s apart in the same window land in different
        // counters.
        val start = now / 900_000L * 900_000L
        // Visibility is always UNKNOWN when traffic is recorded. drain() classifies it later from
        // the usage timeline, using the firstSeen..lastSeen span.
        val visibility = VisibilityV35.UNKNOWN
        val key = "${app?.identity ?: "unknown"}|${app?.version ?: 0}|$transport|$visibility|$start|${now / 10_000}"
        // firstSeen is set only when the slice counter is created, while lastSeen moves on every
        // event.
        return incoming.getOrPut(key) { Counter(app, transport, visibility, start, firstSeen = now) }.apply { lastSeen = now }
    }

    fun transferred(uid: Int, transport: String, up: Int, down: Int, stamp: String? = null) {
        // Drops events while inactive, events with a negative size and events where both sizes are
        // zero, so an all-empty event does not create a counter.
        if (!active || up < 0 || down < 0 || up == 0 && down == 0) return
        synchronized(lock) {
            val value = counter(uid, transport, System.currentTimeMillis(), stamp)
            value.upload += up
            value.download += down
        }
    }

    fun connection(uid: Int, transport: String, stamp: String? = null) {
        if (!active) return
        synchronized(lock) { counter(uid, transport, System.currentTimeMillis(), stamp).connections += 1 }
    }

    fun host(uid: Int, transport: String, host: String, stamp: String? = null) {
        if (!active || host.isBlank()) return
        synchronized(lock) {
            val value = counter(uid, transport, System.currentTimeMillis(), stamp)
            // Each slice stores at most 256 hosts. Lower-casing and trimming the trailing dot make
            // "Example.COM." and "example.com" produce the same movementHashV35 entry, which the
            // set then deduplicates.
            if (value.hosts.size < 256) value.hosts += movementHashV35(host.lowercase().trimEnd('.'))
        }
    }

    fun exposedCredentials(uid: Int, address: String, headers: Set<String>, stamp: String? = null) {
        if (!active) return
        // Matching is exact and case-sensitive. Headers with any other spelling are ignored.
        val observed = headers.intersect(setOf("Authorization", "Proxy-Authorization"))
        if (observed.isEmpty()) return
        val now = System.currentTimeMillis()
        val app = attributed(uid, stamp)
        // One record per app (or per uid when unattributed), per address truncated to 253
        // characters, per day. Repeats only raise count and last.
        val key = "${app?.identity ?: "unknown:$uid"}|${address.take(253)}|${movementDayV35(now)}"
        synchronized(lock) {
            val existing = exposedAuth[key]
            when {
                // Once 1_024 distinct keys are pending, new keys are dropped until the next
                // drain() empties the map.
                existing != null -> { existing.last = now; existing.count += 1 }
                exposedAuth.size < 1_024 -> exposedAuth[key] = Auth(app, address.take(253), observed, now, now)
            }
        }
    }

    fun blocked(uid: Int, address: String, bad: Boolean, plainHttp: Boolean, source: String, listed: String, reason: String, stamp: String? = null) {
        // Unlike the other recording methods, this one does not check active. It records only
        // bad-address or plain-HTTP blocks, and `bad` is part of the key so the two kinds are
        // counted separately for the same address.
        if (!bad && !plainHttp) return
        val now = System.currentTimeMillis()
        val app = attributed(uid, stamp)
        val key = "${app?.identity ?: "unknown:$uid"}|$bad|${address.take(253)}|${movementDayV35(now)}"
        synchronized(lock) {
            val existing = denials[key]
            if (existing != null) {
                existing.last = now
                existing.count += 1
            } else if (denials.size < 1_024) {
                denials[key] = Denial(
                    app, app?.name ?: "Uygulaması belirlenemeyen bağlantı", address.take(253),
                    bad, source.take(100), listed.take(253), reason.take(120), now, now
                )
            }
        }
    }

    fun canManage(app: MovementAppV35): Boolean {
        // Combined shared-uid entries are never manageable. A unique entry is manageable only
        // while its uid still maps to the same identity and package, so it is false after
        // packagesChanged() until the catalog is read again.
        if (!app.unique) return false
        val current = uidApps[app.uid]
        return current != null && current.identity == app.identity && current.packageName == app.packageName
    }

    /**
     * An unknown id changes nothing, but save() and publish() still run.
     */
    fun review(id: String) {
        worker.execute {
            incidents[id]?.let { incidents[id] = it.copy(reviewed = true); dirtyIncidents += id }
            save()
            publish()
        }
    }

    fun setNotifications(enabled: Boolean) {
        worker.execute { notifications = enabled; dirtySettings = true; save(); publish() }
    }

    fun clearReports() {
        worker.execute {
            // In-memory reports are cleared only after the store deletion succeeds. A missing
            // store throws, takes the failure path and leaves everything in place with the error
            // message set.
            runCatching { (store ?: error("Storage unavailable")).deleteReports() }.onSuccess {
                incidents.clear()
                dirtyIncidents.clear()
                // Pending blocked and credential records are cleared too, so the next drain()
                // cannot recreate the deleted incidents.
                synchronized(lock) { denials.clear(); exposedAuth.clear() }
                failure = ""
            }.onFailure { failure = "Raporlar temizlenemedi. Yeniden deneyin." }
            publish()
        }
    }

    fun flush() {
        // Runs a full tick and then saves again, so dirty data is written even when tick skipped
        // its 30 s save.
        worker.execute { tick(); save() }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        try {
            // First attempt when lastInit is 0, then at most one retry per minute while the store
            // fails to open or load.
            if (!initialized && (now - lastInit >= 60_000L || lastInit <= 0L)) {
                lastInit = now
                val database = MovementStoreV35(context)
                // Old rows are pruned before loading, so expired data never enters memory.
                database.prune(now)
                val loadedIncidents = database.all("incident").map { MovementJsonV35.incident(it) }
                val loadedHistory = database.all("window").map { MovementJsonV35.window(it) }
                val loadedCoverage = database.all("coverage").map { MovementJsonV35.coverage(it) }
                val loadedCatalog = database.all("catalog").firstOrNull()?.let { MovementJsonV35.catalog(it) }.orEmpty()
                val settings = database.all("settings").firstOrNull()
                // The store and loaded data are assigned only after every read succeeds. A failed
                // read leaves initialized false, and the catch block records the error.
                store = database
                incidents += loadedIncidents.associateBy { it.id }
                history += loadedHistory
                coverage += loadedCoverage.associateBy { it.day }
                catalog = loadedCatalog
                notifications = settings?.optBoolean("notifications", true) ?: true
                initialized = true
                failure = ""
            } else if (!initialized) {
                publish()
                return
            }

            // The catalog is re-read when a refresh was requested, or every 5 minutes while
            // protection is active or a viewer is attached.
            if (refreshRequested || ((active || viewers.get() > 0) && now - lastCatalog >= 300_000L)) {
                refreshRequested = false
                readCatalog(now)
                lastCatalog = now
            }

            // Without activity or viewers, usage is not read and the UI reports it as unavailable.
            if (active || viewers.get() > 0) readUsage(now) else usageAvailable = false
            updateCoverage(now)
            drain(now)
            finishWindows(now)
            // Hourly pruning: windows ending more than 14 days ago and incidents last seen more
            // than 30 days ago are removed, plus coverage days whose keys compare as strings below
            // the day 30 days back.
            if (now - lastPrune >= 3_600_000L) {
                store?.prune(now)
                history.removeAll { it.end < now - 14 * 86_400_000L }
                incidents.entries.removeAll { it.value.last < now - 30L * 86_400_000L }
                val oldestKept = movementDayV35(now - 30L * 86_400_000L)
                coverage.entries.removeAll { oldestKept > it.key }
                lastPrune = now
                learnedDirty = true
            }
            // Saves at least every 30 s, and on every tick while protection is inactive.
            if (now - lastSave >= 30_000L || !active) save()
            publish()
        } catch (_: Exception) {
            failure = "Hareket raporları kaydedilemedi. Ağ koruması çalışmaya devam eder."
            publish()
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun readCatalog(now: Long) {
        // Captured before the slow package scan and checked again after it.
        val epoch = catalogEpoch.get()
        val packageManager = context.packageManager
        val flags = (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES) or
            PackageManager.GET_PERMISSIONS
        val installed = packageManager.getInstalledPackages(flags)
        // Groups packages by uid so that each entry can list the labels of every package sharing
        // its uid.
        val byUid = installed.filter { it.applicationInfo != null }.groupBy { it.applicationInfo!!.uid }
        val old = catalog.associateBy { it.packageName }
        val read = installed.mapNotNull { item ->
            if (item.packageName == context.packageName) return@mapNotNull null
            runCatching {
                val application = item.applicationInfo ?: return@runCatching null
                // With several signers every current signer counts; otherwise only the first
                // certificate in the history is used. Packages with no signatures, and packages
                // whose reading throws, are skipped.
                val signatures = if (Build.VERSION.SDK_INT >= 28) {
                    item.signingInfo?.let { info ->
                        if (info.hasMultipleSigners()) info.apkContentsSigners.toList()
                        else info.signingCertificateHistory?.take(1).orEmpty().toList()
                    }.orEmpty()
                } else @Suppress("DEPRECATION") item.signatures?.toList().orEmpty()
                if (signatures.isEmpty()) return@runCatching null
                // Identity combines the package name, first install time and sorted signature
                // values. A reinstall therefore yields a new identity, while signer order does not
                // change it.
                val identity = movementHashV35(item.packageName + "|" + item.firstInstallTime + "|" +
                    signatures.map { movementHashV35(it.toCharsString()) }.sorted().joinToString())
                val permissions = item.requestedPermissions?.toSet().orEmpty()
                val flags = item.requestedPermissionsFlags
                // A permission counts as granted when the flag at its index in
                // requestedPermissions has REQUESTED_PERMISSION_GRANTED set. A missing index gives
                // -1, getOrNull returns null, and the permission is treated as not granted.
                val granted = permissions.filter { permission ->
                    val index = item.requestedPermissions?.indexOf(permission) ?: -1
                    flags?.getOrNull(index)?.let { it and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0 } == true
                }.toSet()
                val groupNames = byUid[application.uid].orEmpty()
                    .map { it.applicationInfo!!.loadLabel(packageManager).toString().take(100) }
                    .sorted()
                MovementAppV35(identity, item.packageName, application.loadLabel(packageManager).toString().take(100),
                    application.uid, if (Build.VERSION.SDK_INT >= 28) item.longVersionCode else item.versionCode.toLong(),
                    permissions, granted, groupNames)
            }.getOrNull()
        }
        // A package change during the scan discards the result and requests another read. uidApps
        // stays empty until a scan completes without interruption.
        if (epoch != catalogEpoch.get()) {
            refreshRequested = true
            return
        }
        // Compares each package with its entry from the previous catalog before the catalog is
        // replaced, so permission-change incidents see the old state.
        read.forEach { app ->
            MovementAnalysisV35.permissionChange(old[app.packageName], app, now)?.let { addIncident(it) }
        }
        // A uid shared by several packages is attributed to a combined entry.
        val next = read.groupBy { it.uid }.mapValues { (uid, apps) ->
            apps.singleOrNull()?.takeIf { it.unique } ?: {
                val names = apps.flatMap { it.groupNames.ifEmpty { listOf(it.name) } }.distinct().sorted()
                MovementAppV35(movementHashV35(apps.map { it.identity }.sorted().joinToString()),
                    "", "${names.size} uygulamanın ortak bağlantısı", uid, 0, groupNames = names)
            }()
        }
        // The catalog is marked for saving and the learned count is marked for recount only when
        // the list differs from the stored one. The uid map is replaced either way.
        val changed = read != catalog
        if (changed) {
            catalog = read
            dirtyCatalog = true
            learnedDirty = true
        }
        uidApps = next
    }

    private fun hasUsage(): Boolean {
        // Checks the usage-stats app-op for this app's own uid. Any exception counts as no access.
        val operations = context.getSystemService(AppOpsManager::class.java)!!
        return runCatching {
            (if (Build.VERSION.SDK_INT >= 29) {
                operations.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                operations.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            }) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    private fun readUsage(now: Long) {
        usageAccess = hasUsage()
        // Without access, or while the user is still locked, the timeline is reset and visibility
        // stays unknown.
        if (!usageAccess || !context.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
            visibilityTimeline.reset()
            lastUsage = 0L
            usageAvailable = false
            return
        }
        // A gap of more than a minute, or a clock that moved backwards, resets the timeline. The
        // next query then rebuilds it from the last 24 hours.
        if (now < lastUsage || now - lastUsage > 60_000L) {
            visibilityTimeline.reset()
            lastUsage = 0L
        }
        // Otherwise only events since the previous read are fetched and added to the existing
        // timeline.
        val begin = if (lastUsage == 0L) now - 86_400_000L else lastUsage
        val result = context.getSystemService(UsageStatsManager::class.java)!!.queryEvents(begin, now)
        if (result == null) {
            usageAvailable = false
            return
        }
        // One Event object is reused for every getNextEvent call.
        val event = UsageEvents.Event()
        while (result.hasNextEvent()) {
            result.getNextEvent(event)
            visibilityTimeline.event(
                event.timeStamp, event.eventType, event.packageName,
                event.className, Build.VERSION.SDK_INT >= 29
            )
        }
        lastUsage = now
        val interactive = context.getSystemService(PowerManager::class.java)!!.isInteractive
        // Screen interactivity is passed so the timeline can close off its open state at now.
        visibilityTimeline.complete(now, interactive)
        usageAvailable = visibilityTimeline.available
    }

    private fun updateCoverage(now: Long) {
        // A null interval means there is no covered time to add on this tick.
        val interval = heartbeat.advance(
            now, SystemClock.elapsedRealtime(), active, coverageEpoch.get()
        ) ?: return
        // Split the covered interval at window and day boundaries.
        var cursor = interval.first
        // Example: cursor 10:58 and now 11:20 give segments 10:58–11:00, 11:00–11:15 and
        // 11:15–11:20. Local midnight cuts a segment as well, so each day gets only its own
        // milliseconds.
        while (cursor < now) {
            val bucket = cursor / 900_000L * 900_000L
            val midnight = Calendar.getInstance().apply {
                timeInMillis = cursor
                add(Calendar.DATE, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val segmentEnd = minOf(now, bucket + 900_000L, midnight)
            val day = movementDayV35(cursor)
            val existing = coverage[day] ?: MovementCoverageV35(day)
            coverage[day] = existing.copy(milliseconds = existing.milliseconds + (segmentEnd - cursor))
            dirtyCoverage += day
            // Capped so that overlapping intervals never count more than one full bucket.
            coveredBuckets[bucket] = ((coveredBuckets[bucket] ?: 0L) + segmentEnd - cursor)
                .coerceAtMost(900_000L)
            // Only counters for this bucket on the current transport receive the segment. Their
            // visibility is classified over the segment when usage access is on.
            current.values
                .filter { it.start == bucket && it.transport == currentTransport }
                .forEach { value ->
                    val app = value.app ?: return@forEach
                    val visibility = if (usageAccess) {
                        visibilityTimeline.classify(app.packageName, cursor, segmentEnd)
                    } else VisibilityV35.UNKNOWN
                    value.coverage.add(cursor, segmentEnd, value.visibility, visibility)
                }
            cursor = segmentEnd
        }
    }

    private fun drain(now: Long) {
        // Takes a copy of the three shared maps and clears them while holding the lock, so
        // recording threads wait only for the copy, never for the processing that follows.
        val (traffic, blocked, auth) = synchronized(lock) {
            val t = incoming.toMap()
            incoming.clear()
            val d = denials.values.toList()
            denials.clear()
            val a = exposedAuth.values.toList()
            exposedAuth.clear()
            Triple(t, d, a)
        }
        traffic.values.forEach { value ->
            val day = movementDayV35(value.start)
            val existing = coverage[day] ?: MovementCoverageV35(day)
            // For each day, unique apps are added to the day's app set. Unattributed and
            // shared-uid traffic only adds bytes to the unknown totals.
            coverage[day] = value.app?.takeIf { it.unique }?.let { existing.copy(apps = existing.apps + it.identity) }
                ?: existing.copy(unknownUpload = existing.unknownUpload + value.upload,
                    unknownDownload = existing.unknownDownload + value.download)
            dirtyCoverage += day
            // Only unique apps get window counters. Their visibility comes from the span between
            // firstSeen and lastSeen.
            val app = value.app ?: return@forEach
            if (!app.unique) return@forEach
            val visibility = if (usageAccess) {
                visibilityTimeline.classify(app.packageName, value.firstSeen, value.lastSeen)
            } else VisibilityV35.UNKNOWN
            // Dropping the slice part of the key merges all slices into one counter per window.
            // Different visibility results still form separate counters.
            val key = "${app.identity}|${app.version}|${value.transport}|$visibility|${value.start}"
            val counter = current.getOrPut(key) { Counter(app, value.transport, visibility, value.start) }
            counter.upload += value.upload
            counter.download += value.download
            counter.connections += value.connections
            // Keeps the window total at no more than 256 hosts.
            val room = (256 - counter.hosts.size).coerceAtLeast(0)
            counter.hosts += value.hosts.take(room)
        }
        // Each pending denial becomes one incident whose id is built from the app identity, kind,
        // day of first sighting and address. addIncident merges repeats that share this id.
        blocked.forEach { denial ->
            val kind = if (denial.bad) MovementKindV35.BAD_ADDRESS else MovementKindV35.PLAIN_HTTP
            val application = denial.app
            val identity = application?.identity ?: "unknown"
            val details = buildList {
                if (denial.bad) {
                    add("Tehdit istihbaratında listelenen adrese erişim engellendi.")
                    add("Adres sınıflandırması: ${denial.reason}.")
                    add("Liste eşleşmesi, uygulamanın zararlı olduğunu kanıtlamaz. Yanlış sınıflandırma olabilir.")
                } else {
                    add("Şifrelenmemiş HTTP isteği iletilmeden durduruldu.")
                    add("Şifrelenmemiş bağlantı tek başına zararlı yazılım kanıtı değildir.")
                }
                if (application == null) add("Bağlantının hangi uygulamaya ait olduğu belirlenemedi.")
                else if (!application.unique) add("Bu bağlantı ${application.groupNames.joinToString(", ")} tarafından paylaşılan kimliğe ait.")
            }
            addIncident(
                MovementIncidentV35(
                    id = MovementAnalysisV35.incidentId(identity, kind, movementDayV35(denial.first), "policy51|${denial.address}"),
                    app = application,
                    appName = denial.name,
                    kind = kind,
                    tone = if (denial.bad) MovementToneV35.BLOCKED else MovementToneV35.ATTENTION,
                    first = denial.first,
                    last = denial.last,
                    title = if (denial.bad) "Tehdit listesiyle eşleşen bağlantı engellendi" else "Şifresiz bağlantı kural gereği engellendi",
                    explanation = if (denial.bad) "Adres koruması bağlantı denemesini durdurdu." else "Bağlantı, site koruması ayarınız gereği durduruldu.",
                    evidence = details,
                    address = denial.address,
                    source = denial.source,
                    listed = denial.listed,
                    count = denial.count
                )
            )
        }
        // Credential-header records become attention incidents. The evidence names only the
        // observed header names.
        auth.forEach { value ->
            val app = value.app
            val identity = app?.identity ?: "unknown"
            addIncident(
                MovementIncidentV35(
                    id = MovementAnalysisV35.incidentId(identity, MovementKindV35.CLEARTEXT_AUTH, movementDayV35(value.first), value.address),
                    app = app,
                    appName = app?.name ?: "Uygulaması belirlenemeyen bağlantı",
                    kind = MovementKindV35.CLEARTEXT_AUTH,
                    tone = MovementToneV35.ATTENTION,
                    first = value.first,
                    last = value.last,
                    title = "Şifresiz istekte kimlik doğrulama bilgisi görüldü",
                    explanation = "HTTP başlığında kimlik doğrulama alanı bulundu. Bu bilgi ağ üzerinde okunabilir; HTTPS kullanan bir hizmeti tercih et. Uygulama otomatik engellenmedi.",
                    evidence = listOf(
                        "Gözlenen başlık adı: ${value.headers.sorted().joinToString(", ")}.",
                        "Başlık değerleri, parola ve erişim anahtarları rapora kaydedilmedi.",
                        "Bu bulgu uygulamanın zararlı olduğunu veya bir saldırganın bilgiyi aldığını kanıtlamaz."
                    ),
                    address = value.address,
                    source = "HTTP başlık denetimi",
                    count = value.count
                )
            )
        }
    }

    private fun finishWindows(now: Long) {
        // A counter is closed once its window end has passed. Its window id comes from
        // movementHashV35 of the counter key.
        current.filterValues { it.start + 900_000L <= now }.forEach { (key, value) ->
            val app = value.app ?: return@forEach
            val window = MovementWindowV35(movementHashV35(key), app, value.start, value.start + 900_000L,
                movementDayV35(value.start), value.transport, value.visibility, value.upload, value.download,
                value.connections, value.hosts.toSet(), value.coverage.milliseconds)
            // The window is evaluated against the earlier history and permission incidents before
            // it is added to history.
            MovementAnalysisV35.evaluate(window, history, incidents.values.filter { it.kind == MovementKindV35.PERMISSIONS }).forEach(::addIncident)
            history += window
            dirtyWindows[window.id] = window
            current.remove(key)
            learnedDirty = true
        }
        coveredBuckets.entries.removeAll { it.key + 900_000L < now - 30_000L }
    }

    private fun addIncident(fresh: MovementIncidentV35) {
        // Merging with any existing incident of the same id keeps one record per id. The id is
        // marked for the next save.
        val merged = MovementAnalysisV35.merge(incidents[fresh.id], fresh)
        incidents[fresh.id] = merged
        dirtyIncidents += fresh.id
        // Permission changes and plain-HTTP blocks are stored but never trigger a notification.
        if (fresh.kind != MovementKindV35.PERMISSIONS && fresh.kind != MovementKindV35.PLAIN_HTTP) notify(merged)
    }

    private fun notify(event: MovementIncidentV35) {
        val now = System.currentTimeMillis()
        // Posts nothing when notifications are off or a viewer is attached. It also skips an
        // incident already notified within the last hour, and any notification within 2 minutes of
        // the previous one.
        if (!notifications || viewers.get() > 0 || now - event.notificationAt < 3_600_000L || now - lastNotification < 120_000L) return
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel("antivix_movements_v35", "Uygulama hareketleri", NotificationManager.IMPORTANCE_DEFAULT))
            val open = Intent(context, AntivixMovementReportActivityV35::class.java).putExtra("antivix_movement_report", event.id)
            // A fixed request code and notification id make each new notification replace the
            // previous one. FLAG_UPDATE_CURRENT updates the extra with the newest incident id.
            val opening = PendingIntent.getActivity(context, 3501, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(3501, NotificationCompat.Builder(context, "antivix_movements_v35")
                .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("ANTIVIX · ${event.appName}")
                .setContentText(event.title).setContentIntent(opening).setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
            lastNotification = now
            // Stamps the incident so the hourly limit applies to it. Any failure inside
            // runCatching is ignored and leaves lastNotification unchanged.
            incidents[event.id] = event.copy(notificationAt = now)
        }
    }

    /**
     * All dirty records go out in one transaction. The dirty sets are cleared only after it
     * returns, so a failed save leaves them in place for the next attempt.
     */
    private fun save() {
        if (!initialized) return
        try {
            val database = store ?: return
            database.transaction {
                dirtyWindows.values.forEach { database.put("window", it.id, it.end, MovementJsonV35.window(it)) }
                dirtyIncidents.forEach { id -> incidents[id]?.let { database.put("incident", id, it.last, MovementJsonV35.incident(it)) } }
                dirtyCoverage.forEach { day -> coverage[day]?.let { database.put("coverage", day, System.currentTimeMillis(), MovementJsonV35.coverage(it)) } }
                if (dirtyCatalog) database.put("catalog", "current", System.currentTimeMillis(), MovementJsonV35.catalog(catalog))
                if (dirtySettings) database.put("settings", "current", System.currentTimeMillis(), JSONObject().put("notifications", notifications))
            }
            dirtyWindows.clear()
            dirtyIncidents.clear()
            dirtyCoverage.clear()
            dirtyCatalog = false
            dirtySettings = false
            failure = ""
            lastSave = System.currentTimeMillis()
        } catch (_: Exception) {
            failure = "Hareket raporları kaydedilemedi. Ağ koruması çalışmaya devam eder."
        }
    }

    private fun publish() {
        // Counts days with at least 15 minutes of coverage, capped at 7.
        val days = coverage.values.count { it.milliseconds >= 15 * 60_000L }.coerceAtMost(7)
        if (learnedDirty) {
            val versions = catalog.associate { it.identity to it.version }
            // Uses only complete windows whose app version matches the installed version, grouped
            // by identity, version, transport and visibility. learnedApps is the number of
            // distinct identities with at least one group that MovementAnalysisV35.ready accepts.
            val readyProfiles = history.filter { window ->
                window.complete && versions[window.app.identity] == window.app.version
            }.groupBy {
                "${it.app.identity}|${it.app.version}|${it.transport}|${it.visibility}"
            }.values.filter { MovementAnalysisV35.ready(it) }
            learnedApps = readyProfiles.map { it.first().app.identity }.distinct().size
            learnedDirty = false
        }
        // Builds a fresh snapshot each time. Incidents are sorted newest-last first.
        mutable.value = MovementUiV35(
            loading = !initialized,
            active = active,
            pausedReason = pause,
            usageAccess = usageAccess,
            usageAvailable = usageAvailable,
            notifications = notifications,
            notificationPermission = Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
            incidents = incidents.values.sortedByDescending { it.last },
            coverage = coverage.values.toList(),
            learnedDays = days,
            learnedApps = learnedApps,
            storageError = failure,
            preparing = preparing
        )
    }

    /**
     * Holds both raw 10-second slice totals and merged window totals. Its coverage is filled only
     * for window counters in `current`.
     */
    private data class Counter(
        val app: MovementAppV35?,
        val transport: String,
        val visibility: VisibilityV35,
        val start: Long,
        var upload: Long = 0,
        var download: Long = 0,
        var connections: Long = 0,
        val hosts: MutableSet<String> = linkedSetOf(),
        var firstSeen: Long = 0,
        var lastSeen: Long = 0,
        val coverage: MovementWindowCoverageV51 = MovementWindowCoverageV51(start)
    )

    /**
     * One pending blocked-address or plain-HTTP record. count and last grow with repeats until
     * drain() turns it into an incident.
     */
    private data class Denial(
        val app: MovementAppV35?,
        val name: String,
        val address: String,
        val bad: Boolean,
        val source: String,
        val listed: String,
        val reason: String,
        val first: Long,
        var last: Long,
        var count: Long = 1
    )

    /**
     * One pending credential-header sighting, keyed per app, address and day.
     */
    private data class Auth(
        val app: MovementAppV35?,
        val address: String,
        val headers: Set<String>,
        val first: Long,
        var last: Long,
        var count: Long = 1
    )

    companion object {
        @Volatile private var instance: MovementControllerV35? = null
        /**
         * Double-checked locking on a volatile field, so concurrent first calls still create only
         * one instance.
         */
        fun get(context: Context): MovementControllerV35 =
            instance ?: synchronized(this) {
                instance ?: MovementControllerV35(context.applicationContext).also { instance = it }
            }
    }

}
