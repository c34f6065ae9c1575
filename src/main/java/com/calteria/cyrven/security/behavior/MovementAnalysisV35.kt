/*
 * Scores an app's traffic windows against that app's own earlier windows and turns sharp changes
 * into user-facing incidents; it also builds incidents from permission changes. evaluate is the
 * entry point. It first calls correlated, which links a recent sensitive grant (taken from
 * permissionChange incidents passed back in) to repeated hidden uploads. It then builds a baseline
 * with reference and ready and checks uploads and connections with median-based outlier tests.
 * Upload, connection and correlated incidents get ids from app, kind and day alone, and merge
 * folds a repeat into an earlier incident.
 */
package com.calteria.cyrven.security.behavior

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object MovementAnalysisV35 {
    private const val MB = 1024L * 1024L
    /**
     * For an even size this takes the lower middle plus half the gap, which avoids overflowing a
     * sum: [10, 20, 30, 40] gives 20 + 10/2 = 25. An empty list yields 0.
     */
    fun median(values: List<Long>): Long = if (values.isEmpty()) 0 else values.sorted().let { if (it.size % 2 == 1) it[it.size / 2] else it[it.size / 2 - 1] + (it[it.size / 2] - it[it.size / 2 - 1]) / 2 }
    // Outlier test: above a floor, a multiple of the median, and well beyond the median absolute deviation.
    private fun outlier(value: Long, history: List<Long>, floor: Long, factor: Int): Boolean { val middle = median(history); val spread = median(history.map { abs(it - middle) }); return value >= floor && value >= middle.toDouble() * factor && value - middle >= max(floor / 2, spread.coerceAtMost(Long.MAX_VALUE / 8) * 8) }
    /**
     * Baseline windows are complete, comparable to current, and end between 14 days and 30 minutes
     * before current starts, so windows ending in the last half hour are left out.
     */
    fun reference(current: MovementWindowV35, history: List<MovementWindowV35>) = history.filter { it.complete && it.end <= current.start - 1_800_000L && it.end >= current.start - 1_209_600_000L && current.comparable(it) }
    /**
     * A baseline counts only with at least 28 windows spread over at least 7 distinct days.
     */
    fun ready(reference: List<MovementWindowV35>) = reference.size >= 28 && reference.map(MovementWindowV35::day).distinct().size >= 7

    /**
     * Returns at most two incidents: possibly a correlated one, plus either an upload or a
     * connection incident, never both of the latter.
     */
    fun evaluate(current: MovementWindowV35, history: List<MovementWindowV35>, permissionChanges: List<MovementIncidentV35> = emptyList()): List<MovementIncidentV35> {
        // Incomplete windows and apps whose identity is not unique are never scored, not even for
        // correlated risk.
        if (!current.complete || !current.app.unique) return emptyList()
        val out = mutableListOf<MovementIncidentV35>()
        // Correlated risk needs only a 4-window baseline, so it can fire before ready passes; when
        // it fires it also blocks the upload incident below.
        correlated(current, history, permissionChanges)?.let(out::add)
        val reference = reference(current, history)
        if (!ready(reference)) return out
        // Any host seen in any baseline window counts as known; newHosts is how many of current's
        // hosts fall outside that set.
        val hosts = reference.flatMap(MovementWindowV35::hosts).toSet()
        val newHosts = current.hosts.count { it !in hosts }
        val connectionHigh = outlier(current.connections, reference.map(MovementWindowV35::connections), 80, 8)
        // Needs both at least 5 new hosts and a new share of at least half: 5 new of 6 passes
        // (0.83), 5 new of 12 fails (0.42).
        val destinationHigh = newHosts >= 5 && current.hosts.isNotEmpty() && newHosts.toDouble() / current.hosts.size >= .5
        // Hidden windows face a lower bar (16 MB floor, 8 times the median) than visible ones (64
        // MB, 12 times).
        val uploadHigh = outlier(current.upload, reference.map(MovementWindowV35::upload), if (current.visibility == VisibilityV35.NOT_VISIBLE) 16 * MB else 64 * MB, if (current.visibility == VisibilityV35.NOT_VISIBLE) 8 else 12)
        // previous must end exactly where current starts; it comes from the whole history, since
        // the baseline's 30-minute gap excludes it.
        val previous = history.filter { it.complete && current.comparable(it) && it.end == current.start }.maxByOrNull(MovementWindowV35::end)
        val repeatedHiddenUpload = previous != null && outlier(previous.upload, reference.map(MovementWindowV35::upload), 16 * MB, 8)
        // && binds tighter than ||, so this reads: upload high and either (connections and
        // destinations high) or (hidden, previous upload also an outlier, and at least 2 new
        // hosts).
        if (out.isEmpty() && uploadHigh && (connectionHigh && destinationHigh || current.visibility == VisibilityV35.NOT_VISIBLE && repeatedHiddenUpload && newHosts >= 2)) {
            val hiddenContext = current.visibility == VisibilityV35.NOT_VISIBLE
            // Because the id uses only app, kind and day, repeats within one day produce the same
            // id.
            out += MovementIncidentV35(incidentId(current.app.identity, MovementKindV35.UPLOAD_CHANGE, current.day), current.app, current.app.name, MovementKindV35.UPLOAD_CHANGE, MovementToneV35.ATTENTION, current.end, current.end,
                if (hiddenContext) "Ekranda açık değilken veri gönderimi arttı" else "Veri gönderiminde sıra dışı artış",
                "Alışılmış kullanımın üzerinde veri gönderildi. Yedekleme veya dosya paylaşımı da bu artışa yol açabilir.",
                listOf("15 dakikada ${movementBytesV35(current.upload)} gönderildi.", "Benzer kullanımda genellikle ${movementBytesV35(median(reference.map(MovementWindowV35::upload)))} gönderiliyor.", if (hiddenContext) "Kullanım kaydında uygulama ekranda açık görünmedi." else "Bağlantı sayısı ve yeni adresler de arttı.", "Karşılaştırma ${reference.map { it.day }.distinct().size} günlük gözleme dayanıyor."),
                actual = current.upload, usual = median(reference.map(MovementWindowV35::upload)), previous = previous?.upload ?: 0)
        }
        // Connection changes report only when upload is not high, so one window never yields both
        // kinds.
        if (connectionHigh && destinationHigh && !uploadHigh) {
            // Takes the last entry in list order for the same app version, transport and
            // visibility that ends no more than 15 minutes before current starts; comparable is
            // not checked here.
            val sustained = history.lastOrNull { it.app.identity == current.app.identity && it.app.version == current.app.version && it.transport == current.transport && it.visibility == current.visibility && it.complete && current.start - 900_000L <= it.end && it.end <= current.start }
            // The sustained window is judged against the baseline with itself removed by id, and
            // must also have had 5 or more unknown hosts, so the change has to appear in two
            // windows.
            if (sustained != null && outlier(sustained.connections, reference.filter { it.id != sustained.id }.map(MovementWindowV35::connections), 80, 8) && sustained.hosts.count { it !in hosts } >= 5) {
                // Here the actual and usual fields hold connection counts.
                out += MovementIncidentV35(incidentId(current.app.identity, MovementKindV35.CONNECTION_CHANGE, current.day), current.app, current.app.name, MovementKindV35.CONNECTION_CHANGE, MovementToneV35.ATTENTION, current.end, current.end, "Bağlantı davranışı belirgin biçimde değişti", "Daha sık ve daha fazla yeni adrese bağlantı denendi. Değişiklik iki gözlem aralığında da görüldü.", listOf("15 dakikada ${current.connections} bağlantı denemesi görüldü.", "Alışılmış sayı yaklaşık ${median(reference.map(MovementWindowV35::connections))}.", "$newHosts yeni adres görüldü.", "Bu bulgu uygulamanın zararlı olduğunu tek başına kanıtlamaz."), actual = current.connections, usual = median(reference.map(MovementWindowV35::connections)), previous = sustained.connections)
            }
        }
        return out
    }

    /**
     * Links a sensitive grant from the last 24 hours to two back-to-back hidden windows that both
     * uploaded heavily to shared new hosts; returns null as soon as any condition fails.
     */
    private fun correlated(current: MovementWindowV35, history: List<MovementWindowV35>, changes: List<MovementIncidentV35>): MovementIncidentV35? {
        if (current.visibility != VisibilityV35.NOT_VISIBLE) return null
        val sensitive = setOf("READ_SMS", "RECEIVE_SMS", "READ_CONTACTS", "READ_CALL_LOG", "RECORD_AUDIO", "CAMERA", "ACCESS_BACKGROUND_LOCATION").map { "android.permission.$it" }.toSet()
        // Collects granted names from this app's PERMISSIONS incidents whose last time lies
        // between a day before current ends and current's start, then keeps only names still
        // granted and in the sensitive set, so a revoked grant no longer counts.
        val recent = changes.filter { it.kind == MovementKindV35.PERMISSIONS && it.app?.identity == current.app.identity && it.last >= current.end - 86_400_000L && it.last <= current.start }.flatMap(MovementIncidentV35::grantedPermissions).toSet().intersect(current.app.granted).intersect(sensitive)
        if (recent.isEmpty()) return null
        // A lighter baseline than ready: 4 windows whose span, from earliest start to latest end,
        // is at least an hour.
        val reference = reference(current, history); if (reference.size < 4 || reference.maxOf(MovementWindowV35::end) - reference.minOf(MovementWindowV35::start) < 3_600_000L) return null
        val previous = history.lastOrNull { it.complete && current.comparable(it) && it.end == current.start } ?: return null
        // seenHosts are hosts contacted in both windows yet absent from the whole baseline.
        val hosts = reference.flatMap(MovementWindowV35::hosts).toSet(); val seenHosts = current.hosts.intersect(previous.hosts).minus(hosts)
        // Both windows must be upload outliers at an 8 MB floor and 4 times the median, lower bars
        // than evaluate's upload test.
        if (seenHosts.isEmpty() || !outlier(current.upload, reference.map(MovementWindowV35::upload), 8 * MB, 4) || !outlier(previous.upload, reference.map(MovementWindowV35::upload), 8 * MB, 4)) return null
        return MovementIncidentV35(incidentId(current.app.identity, MovementKindV35.CORRELATED_RISK, current.day), current.app, current.app.name, MovementKindV35.CORRELATED_RISK, MovementToneV35.ATTENTION, current.end, current.end, "Yeni hassas erişimle birlikte arka plan trafiği arttı", "Yeni verilen hassas izin, tekrarlayan veri gönderimi ve yeni hedefler birlikte görüldü. Yedekleme veya eşitleme de bunu açıklayabilir; uygulama otomatik engellenmedi.", listOf("Son 24 saatte verilen ve hâlâ açık izin: ${recent.mapNotNull { permissionLabel(it) }.distinct().joinToString(", ")}.", "Ardışık iki 15 dakikalık aralıkta ${movementBytesV35(previous.upload)} ve ${movementBytesV35(current.upload)} gönderildi.", "Uygulama iki aralıkta da kullanım kaydında ekranda açık görünmedi.", "İki aralıkta ortak ${seenHosts.size} yeni hedef görüldü; karşılaştırma ${reference.size} tamamlanmış aralığa dayanıyor.", "İzinlerin kullanıldığı veya hangi verinin gönderildiği saptanmadı. Bu bulgu veri hırsızlığını kanıtlamaz."), actual = current.upload, usual = median(reference.map(MovementWindowV35::upload)), previous = previous.upload)
    }

    /**
     * Hashes the joined fields; detail lets permission incidents on one day differ by what
     * changed.
     */
    fun incidentId(identity: String, kind: MovementKindV35, day: String, detail: String = "") = movementHashV35("$identity|${kind.name}|$day|$detail")
    fun permissionChange(before: MovementAppV35?, after: MovementAppV35, time: Long): MovementIncidentV35? {
        // Without an earlier snapshot of the same app there is nothing to compare, so no incident
        // is made.
        if (before == null || before.identity != after.identity) return null
        // Only permissions that permissionLabel knows count. Labels are deduplicated, so READ_SMS
        // and RECEIVE_SMS together show once as SMS. If neither list gains a label, no incident is
        // made.
        val added = (after.requested - before.requested).mapNotNull { permissionLabel(it) }.distinct(); val grantedNow = (after.granted - before.granted).mapNotNull { permissionLabel(it) }.distinct(); if (added.isEmpty() && grantedNow.isEmpty()) return null
        // Sorting the labels makes the detail hash independent of set order. grantedPermissions
        // keeps the raw names of every newly granted permission, labelled or not, and correlated
        // later filters them.
        return MovementIncidentV35(incidentId(after.identity, MovementKindV35.PERMISSIONS, movementDayV35(time), movementHashV35(added.sorted().joinToString() + "|" + grantedNow.sorted().joinToString())), after, after.name, MovementKindV35.PERMISSIONS, MovementToneV35.CHANGE, time, time, if (added.isEmpty()) "Hassas erişim izinleri değişti" else "Yeni hassas izinler eklendi", if (before.version != after.version) "Güncellemeden sonra uygulamanın izinleri değişti." else "Uygulamanın erişim izinlerinde değişiklik görüldü.", buildList { if (added.isNotEmpty()) add("İzin listesine eklendi: ${added.joinToString(", ")}."); if (grantedNow.isNotEmpty()) add("Şu anda izin verilmiş: ${grantedNow.joinToString(", ")}."); add("İzin değişikliği, bu erişimin kullanıldığını göstermez.") }, grantedPermissions = after.granted - before.granted)
    }
    /**
     * Strips the android.permission prefix and maps the name to a display group; anything else
     * returns null and is dropped by mapNotNull.
     */
    private fun permissionLabel(permission: String): String? = when (permission.removePrefix("android.permission.")) {
        "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO" -> "Fotoğraf ve dosyalar"
        "READ_SMS", "RECEIVE_SMS", "SEND_SMS", "RECEIVE_MMS", "RECEIVE_WAP_PUSH" -> "SMS"
        "READ_CONTACTS", "WRITE_CONTACTS" -> "Rehber"
        "READ_CALL_LOG", "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS" -> "Arama kayıtları"
        "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION" -> "Konum"
        "RECORD_AUDIO" -> "Mikrofon"
        "CAMERA" -> "Kamera"
        else -> null
    }
    /**
     * Keeps fresh's text and values but widens the time span, adds the counts capped at half of
     * Long.MAX_VALUE, and keeps old's notificationAt. Reviewed survives only if fresh's last time
     * is under 30 minutes after old's: reviewed at 10:00, a repeat at 10:20 stays reviewed, one at
     * 10:45 does not.
     */
    fun merge(old: MovementIncidentV35?, fresh: MovementIncidentV35): MovementIncidentV35 = if (old == null) fresh else fresh.copy(first = min(old.first, fresh.first), last = max(old.last, fresh.last), count = (old.count + fresh.count).coerceAtMost(Long.MAX_VALUE / 2), reviewed = old.reviewed && fresh.last - old.last < 1_800_000L, notificationAt = old.notificationAt)
}
