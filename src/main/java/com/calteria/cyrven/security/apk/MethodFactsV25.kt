/*
 * Per-method scan findings: key and owner names, capability and call sets, evidence text,
 * ransom-word flag and behavior events.
 */
package com.calteria.cyrven.security.apk

data class MethodFactsV25(
    val key: String,
    val owner: String,
    val caps: MutableSet<CapV25> = LinkedHashSet(),
    val calls: MutableSet<String> = LinkedHashSet(),
    val evidence: MutableList<String> = ArrayList(),
    var ransomWords: Boolean = false,
    val behaviorV27: MutableList<BehaviorEventV27> = ArrayList(),
)
