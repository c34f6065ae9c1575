package com.calteria.cyrven.security.apk

/**
 * Memo of capability masks per (method key, remaining depth). Over the method store it keeps one
 * Int per method id and depth; over any other map it keys by text.
 */
internal class AntivixDepthMemoV43(facts: Map<String, MethodFactsV25>) {
    private val store = facts as? AntivixMethodStoreV25
    private val depths = 4
    // -1 marks an empty slot; masks use fewer than 31 bits, so they are never negative.
    private val slots = store?.let { IntArray(it.memoCapacityV43() * depths) { -1 } }
    private val byKey = HashMap<String, Int>()

    private fun slot(key: String, depth: Int): Int? {
        val id = store?.memoIdV43(key) ?: return null
        return if (id < 0 || depth !in 0 until depths || id * depths + depth >= slots!!.size) null else id * depths + depth
    }

    fun get(key: String, depth: Int): Int? {
        if (store == null) return byKey["$depth|$key"]
        val index = slot(key, depth) ?: return null
        return slots!![index].takeIf { it >= 0 }
    }

    fun set(key: String, depth: Int, mask: Int) {
        if (store == null) {
            byKey["$depth|$key"] = mask
            return
        }
        slot(key, depth)?.let { slots!![it] = mask }
    }
}
