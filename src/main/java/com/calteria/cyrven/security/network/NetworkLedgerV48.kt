/*
 * Keeps per-day blocked-network counters and a newest-first history of at most 500 network events,
 * where a repeat of an entry from the current day is merged into that entry with a higher count.
 * Recording an event first moves the counting day to the day of that event. Reading the history
 * and changing the retention period both prune entries by age. summary and json produce the JSON
 * that restore reads back, and restore also accepts older summary and entry shapes.
 */
package com.calteria.cyrven.security.network

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NetworkLedgerV48(now: Long) {
    private var dayStart = startOfDay(now)
    private var nextDay = nextDay(now)
    private val history = mutableListOf<NetworkEventV34>()
    /**
     * Replaced with a new copy on each change rather than mutated, so a reference read earlier
     * keeps its values.
     */
    var counts = NetworkCountsV48()
        private set
    var retentionDays = 7
        private set
    val day get() = dayStart
    fun rollover(now: Long): Boolean {
        // The window is half-open, so a time exactly at nextDay, or any time before dayStart,
        // starts a new day and zeroes the counters.
        if (now in dayStart until nextDay) return false
        dayStart = startOfDay(now); nextDay = nextDay(now); counts = NetworkCountsV48()
        return true
    }
    fun record(event: NetworkEventV34) {
        // Counts follow the day of the event's own timestamp, not the current clock.
        rollover(event.time)
        counts = when (event.kind) {
            NetworkEventKindV48.MALWARE -> counts.copy(malware = counts.malware + 1)
            NetworkEventKindV48.PHISHING -> counts.copy(phishing = counts.phishing + 1)
            NetworkEventKindV48.HTTP -> counts.copy(http = counts.http + 1)
            NetworkEventKindV48.RULE -> counts.copy(rules = counts.rules + 1)
            NetworkEventKindV48.LEGACY -> counts.copy(legacy = counts.legacy + 1)
        }
        // An identical event from today is merged and moved to the front instead of being added again
        val merge = history.indexOfFirst {
            // Only entries timestamped today can be merged; id, first, count and time are not
            // compared.
            it.time >= dayStart && it.uid == event.uid && it.app == event.app && it.domain == event.domain &&
                it.kind == event.kind && it.message == event.message && it.source == event.source &&
                it.listed == event.listed && it.attribution == event.attribution
        }
        val merged = if (merge >= 0) {
            // The merged entry takes the new time but keeps its id and first time; if count + 1
            // overflows, the old count is kept.
            history.removeAt(merge).let { it.copy(time = event.time, count = (it.count + 1).coerceAtLeast(it.count)) }
        } else event.copy(count = 1)
        history.add(0, merged)
        // Entries sit newest first, so trimming from the end drops the oldest entries beyond 500.
        while (history.size > 500) history.removeAt(history.lastIndex)
    }
    /**
     * Returns a copy after pruning, so callers cannot modify the history.
     */
    fun events(now: Long): List<NetworkEventV34> { prune(now); return history.toList() }
    /**
     * Accepts only 1, 7 or 30 days; any other value throws IllegalArgumentException before
     * anything changes.
     */
    fun setRetention(days: Int, now: Long) { require(days in setOf(1,7,30)); retentionDays = days; prune(now) }
    /**
     * Removes entries older than the retention window or more than one day ahead of now; with 7
     * days and now = N, anything before N - 604,800,000 is removed.
     */
    fun prune(now: Long) = history.removeAll { it.time < now - retentionDays*86_400_000L || it.time > now + 86_400_000L }
    fun clear() = history.clear()
    /**
     * Schema 48 tells restore that the per-kind counters are present.
     */
    fun summary() = JSONObject().put("schema", 48).put("dayStart", dayStart).put("malware", counts.malware)
        .put("phishing", counts.phishing).put("http", counts.http).put("rules", counts.rules)
        .put("legacy", counts.legacy).put("blocked", counts.total)
    fun json() = JSONArray().also { array -> history.forEach { array.put(JSONObject().put("id", it.id).put("time", it.time)
        .put("first", it.first).put("count", it.count).put("app", it.app).put("uid", it.uid).put("domain", it.domain)
        .put("message", it.message).put("source", it.source).put("listed", it.listed).put("threat", it.threat)
        .put("http", it.http).put("kind", it.kind.name).put("attribution", it.attribution)) } }
    fun restore(summary: JSONObject, log: JSONArray, now: Long) {
        rollover(now)
        // Summaries with dayStart compare it to the current day start, and older ones carry a
        // local yyyy-MM-dd day string instead.
        val sameDay = if (summary.has("dayStart")) summary.optLong("dayStart") == dayStart
            else summary.optString("day") == SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(now))
        // Counts from another day are dropped; summaries before schema 48 only have a blocked
        // total, which goes entirely to legacy.
        counts = if (!sameDay) NetworkCountsV48() else if (summary.optInt("schema") >= 48)
            NetworkCountsV48(
                summary.optLong("malware").coerceAtLeast(0),
                summary.optLong("phishing").coerceAtLeast(0),
                summary.optLong("http").coerceAtLeast(0),
                summary.optLong("rules").coerceAtLeast(0),
                summary.optLong("legacy").coerceAtLeast(0))
        else {
            val blocked = summary.optLong("blocked").coerceAtLeast(0)
            NetworkCountsV48(legacy = blocked)
        }
        history.clear()
        // At most 500 entries are read, and any entry that fails to parse, such as one without a
        // numeric time, is skipped.
        for (i in 0 until log.length().coerceAtMost(500)) runCatching {
            val item = log.getJSONObject(i)
            // Entries without a valid kind derive it from the older threat/http flags
            val kind = runCatching { NetworkEventKindV48.valueOf(item.getString("kind")) }.getOrNull()
                ?: if (!item.optBoolean("threat"))
                    if (item.optBoolean("http")) NetworkEventKindV48.HTTP else NetworkEventKindV48.RULE
                else if (item.optString("source") == "PhishDestroy" || item.optString("message").contains("Kimlik avı")) NetworkEventKindV48.PHISHING
                else NetworkEventKindV48.MALWARE
            // Text fields are truncated, the threat and http flags are recomputed from kind, a
            // blank id gets a random UUID, first defaults to time, and count is clamped to 1
            // through Long.MAX_VALUE / 2.
            history += NetworkEventV34(item.getLong("time"), item.optString("app").take(150),
                item.optInt("uid", -1), item.optString("domain").take(253), item.optString("message").take(300),
                item.optString("source").take(100), item.optString("listed").take(253),
                kind == NetworkEventKindV48.MALWARE || kind == NetworkEventKindV48.PHISHING,
                kind == NetworkEventKindV48.HTTP,
                item.optString("id").ifBlank { UUID.randomUUID().toString() },
                item.optLong("first", item.getLong("time")), item.optLong("count", 1).coerceIn(1, Long.MAX_VALUE / 2),
                kind, item.optString("attribution").take(300))
        }
        // Restores the newest-first order that record and the 500 cap rely on.
        if (history.size > 1) history.sortByDescending(NetworkEventV34::time)
        prune(now)
    }
    companion object {
        /**
         * Local midnight in the default time zone.
         */
        fun startOfDay(now: Long) = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0) }.timeInMillis
        /**
         * Adds a calendar day rather than 86,400,000 ms, so days of 23 or 25 hours around clock
         * changes still end at the next midnight.
         */
        private fun nextDay(now: Long) = Calendar.getInstance().apply { timeInMillis = startOfDay(now); add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
    }
}
