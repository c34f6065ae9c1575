/*
 * Immutable event record of four strings plus an optional binding.
 */
package com.calteria.cyrven.security.apk

data class BehaviorEventV27(val kind: String, val origin: String, val target: String, val site: String, val binding: String = "")
