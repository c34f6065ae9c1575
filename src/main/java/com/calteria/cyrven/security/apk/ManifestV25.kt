/*
 * A mutable record of app manifest facts: package name, permissions, actions, role and security
 * flags, target SDK and component names, with insertion-ordered sets keeping entries unique in
 * first-seen order.
 */
package com.calteria.cyrven.security.apk

data class ManifestV25(
    var packageName: String = "",
    val permissions: MutableSet<String> = linkedSetOf(),
    val actions: MutableSet<String> = linkedSetOf(),
    var accessibility: Boolean = false,
    var deviceAdmin: Boolean = false,
    var smsRole: Boolean = false,
    var debuggable: Boolean = false,
    var cleartext: Boolean = false,
    var targetSdk: Int = 0,
    var exportedUnprotected: Int = 0,
    val componentsV27: MutableSet<String> = linkedSetOf(),
    val launchersV27: MutableSet<String> = linkedSetOf()
)
