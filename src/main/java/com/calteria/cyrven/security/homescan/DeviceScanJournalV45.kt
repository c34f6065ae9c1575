/*
 * Keeps a progress journal for one scan and passes JSON snapshots to the write callback. Workers 0
 * and 1 register items with begin, update them with stage and clear them with finish, and stop
 * records why the scan ended. Every call updates the synchronized state and then flushes it. Each
 * snapshot holds elapsed time, heap use, the last item and stage, the stop reason, all active
 * items and the recent slow items.
 */
package com.calteria.cyrven.security.homescan

import org.json.JSONArray
import org.json.JSONObject

internal class DeviceScanJournalV45(
    private val scanId: String,
    private val write: (JSONObject) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val memory: () -> Long = { Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() }
) {
    // stage is mutable so that stage() can update the entry in place.
    private data class Active(val label: String, var stage: String, val began: Long)
    private val began = clock()
    private val active = LinkedHashMap<Int, Active>()
    // Holds at most 32 items that were limited or took at least 1000 ms, and drops the oldest
    // first.
    private val slow = ArrayDeque<JSONObject>()
    // lastWrite stays null until the first flush, so the first unforced flush always writes.
    private var lastItem = ""; private var lastStage = ""; private var stop = ""; private var lastWrite: Long? = null
    // A second begin for the same worker replaces its entry, and labels and stages are cut to 240
    // characters.
    @Synchronized fun begin(worker: Int, label: String, stage: String) { require(worker in 0 until 2); active[worker] = Active(label.take(240), stage.take(240), clock()); lastItem = label.take(240); lastStage = stage.take(240); flush(true) }
    // The flush is unforced, so frequent stage updates are throttled, and lastStage changes even
    // when the worker has no active entry.
    @Synchronized fun stage(worker: Int, value: String) { active[worker]?.stage = value.take(240); lastStage = value.take(240); flush() }
    // Example: an item begun at 10000 ms and finished unlimited at 11500 ms goes into slow with
    // about 1500 elapsed_ms. A worker with no entry only forces a flush.
    @Synchronized fun finish(worker: Int, limited: Boolean) { active.remove(worker)?.let { item -> lastItem = item.label; lastStage = if (limited) "Sınırlı incelendi" else "İnceleme tamamlandı"; if (limited || clock() - item.began >= 1_000) { if (slow.size >= 32) slow.removeFirst(); slow += JSONObject().put("item", item.label).put("stage", item.stage).put("elapsed_ms", clock() - item.began).put("limited", limited) } }; flush(true) }
    @Synchronized fun stop(reason: String) { stop = reason.take(240); flush(true) }
    // Unforced writes are throttled to one every five seconds; write failures are ignored.
    @Synchronized fun flush(force: Boolean = false) { val now = clock(); if (!force && lastWrite?.let { now - it < 5_000 } == true) return; runCatching { write(JSONObject().put("scanId", scanId).put("elapsed_ms", now - began).put("heap_bytes", memory()).put("last_item", lastItem).put("last_stage", lastStage).put("stop", stop).put("active", JSONArray().also { array -> active.values.forEach { value -> array.put(JSONObject().put("item", value.label).put("stage", value.stage).put("elapsed_ms", now - value.began)) } }).put("slow_items", JSONArray().also { array -> slow.forEach(array::put) })) }; lastWrite = now }
}
