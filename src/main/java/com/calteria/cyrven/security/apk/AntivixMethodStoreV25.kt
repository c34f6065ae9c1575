package com.calteria.cyrven.security.apk

/**
 * A store is read through its read-only accessors, and any other map is read through a plain
 * lookup.
 */
internal fun Map<String, MethodFactsV25>.factV42(key: String): MethodFactsV25? =
    if (this is AntivixMethodStoreV25) readOnlyV42(key) else this[key]

internal fun Map<String, MethodFactsV25>.factValuesV42(): Sequence<MethodFactsV25> =
    if (this is AntivixMethodStoreV25) readOnlyValuesV42() else values.asSequence()

internal fun Map<String, MethodFactsV25>.forEachHeaderV42(
    consume: (key: String, owner: String, capabilityMask: Int, ransomWords: Boolean) -> Unit
) {
    if (this is AntivixMethodStoreV25) {
        forEachHeaderV42(consume)
    } else {
        for (fact in values) {
            var mask = 0
            // One bit per capability ordinal. Only ordinals 0 to 31 get distinct bits.
            for (capability in fact.caps) mask = mask or (1 shl capability.ordinal)
            consume(fact.key, fact.owner, mask, fact.ransomWords)
        }
    }
}
