/*
 * Interns call names into dense integer ids, handed out in insertion order so each id indexes the
 * names list, while enforcing optional caps on name count and estimated bytes.
 */
package com.calteria.cyrven.security.apk

class AntivixCallNamesV25(
    private val maxNames: Int? = null,
    private val maxBytes: Long? = null,
) {
    private val ids = HashMap<String, Int>()
    private val names = ArrayList<String>()
    private var retained = 0L

    fun find(name: String): Int? = ids[name]

    fun id(name: String): Int {
        ids[name]?.let { return it }
        if (maxNames != null && names.size >= maxNames) {
            throw AntivixWorkLimitV45("Kod isim tablosu bellek bütçesini aştı.")
        }
        // Estimated cost: a 10-character name charges 96 + 20 = 116 bytes.
        val cost = 96L + name.length * 2L
        // Subtracting from the cap instead of adding to retained keeps this comparison from
        // overflowing.
        if (maxBytes != null && cost > maxBytes - retained) {
            throw AntivixWorkLimitV45("Kod isim tablosu metin belleği bütçesini aştı.")
        }
        retained += cost
        return names.size.also {
            names += name
            ids[name] = it
        }
    }

    fun name(id: Int): String = names[id]

    fun clear() {
        ids.clear()
        names.clear()
        retained = 0L
    }
}
