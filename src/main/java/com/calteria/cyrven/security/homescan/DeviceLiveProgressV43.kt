/*
 * Tracks the item each parallel scan worker is handling and builds one status text from that. A
 * worker calls begin, then stage as it moves through steps, and then finish. current reports on
 * the earliest-started active item.
 */
package com.calteria.cyrven.security.homescan

/**
 * Worker indexes must lie in 0 until workers. The default clock gives milliseconds from the
 * monotonic System.nanoTime.
 */
internal class DeviceLiveProgressV43(
    workers: Int,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    data class Display(val phase: HomeScanPhase, val label: String, val detail: String)
    private data class Item(val phase: HomeScanPhase, val label: String, val started: Long, var stage: String, var stageStarted: Long)

    private val started = clock()
    private val active = arrayOfNulls<Item>(workers)

    fun begin(worker: Int, phase: HomeScanPhase, label: String, stage: String) {
        val now = clock(); active[worker] = Item(phase, label, now, stage, now)
    }
    fun stage(worker: Int, stage: String) {
        val item = active[worker] ?: return
        // Repeating the current stage keeps its start time, so the stage timer only restarts on a
        // real change.
        if (item.stage != stage) { item.stage = stage; item.stageStarted = clock() }
    }
    fun finish(worker: Int) { active[worker] = null }
    fun current(): Display? {
        // Show the active item that started first.
        val item = active.filterNotNull().minByOrNull(Item::started) ?: return null
        val now = clock()
        return Display(item.phase, item.label, "${item.stage} (${duration(now - item.stageStarted)})\n" +
            "Öğe: ${duration(now - item.started)} • Toplam: ${duration(now - started)}")
    }
    private fun duration(milliseconds: Long): String {
        // For example, 125000 ms gives 125 s and shows as "2 dk 5 sn"; negative spans show as 0.
        val seconds = milliseconds.coerceAtLeast(0) / 1000
        return if (seconds < 60) "$seconds sn" else "${seconds / 60} dk ${seconds % 60} sn"
    }
}
