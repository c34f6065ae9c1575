/*
 * Keeps the keys of old whose incoming value exists and merges to non-null. Old is copied only on
 * the first change, so unchanged input returns the same instance.
 */
package com.calteria.cyrven.security.apk

object AntivixJoinV43 {

    // İki haritada da bulunan anahtarları birleştirir; değişiklik yoksa eski harita döner.
    fun <K, V> intersect(
        old: Map<K, V>,
        incoming: Map<K, V>,
        merge: (V, V) -> V?
    ): Map<K, V> {
        if (old === incoming) return old
        var result: HashMap<K, V>? = null
        for ((key, previous) in old) {
            val loaded = incoming[key]
            val merged = loaded?.let { merge(previous, it) }
            if (merged == previous) continue
            // Keys found only in incoming are never added.
            val next = result ?: HashMap(old)
            // A key missing from incoming, or whose merge returns null, is removed.
            if (merged == null) next.remove(key) else next[key] = merged
            result = next
        }
        return result ?: old
    }
}
