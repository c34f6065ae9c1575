package com.calteria.cyrven.security.apk

// Access-ordered cache that drops the least recently used entry beyond 8192 entries.
class EvaluateResolvedMethods internal constructor() : LinkedHashMap<String, String>(128, 0.75f, true) {
    /**
     * Checked after each insert, so returning true evicts one entry and keeps the size at 8192.
     */
    override fun removeEldestEntry(entry: MutableMap.MutableEntry<String, String>): Boolean =
        size > 8192
}
