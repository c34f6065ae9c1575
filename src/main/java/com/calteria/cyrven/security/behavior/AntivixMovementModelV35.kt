/*
 * Shared helpers for movement records: day keys, time spans, SHA-256 hex hashing, app attribution
 * stamps, an incident eligibility check and byte-size labels. These are stateless top-level
 * functions and constants.
 */
package com.calteria.cyrven.security.behavior

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Uses the JVM default time zone, so one instant may give different day strings on devices with
 * different settings.
 */
fun movementDayV35(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(time))

const val DAY_MS_V35 = 24L*60*60*1000

const val WINDOW_MS_V35 = 15L*60*1000

fun movementHashV35(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }

fun MovementIncidentV35.supportsDeviceObservationV51(): Boolean = policyVersion >= 51 && kind != MovementKindV35.PERMISSIONS && kind != MovementKindV35.PLAIN_HTTP

fun movementAttributionV35(app: MovementAppV35): String = "${app.identity}|${app.version}"

fun movementAttributionMatchesV35(app: MovementAppV35?, stamp: String?): Boolean =
    app != null && (stamp == null || stamp.isNotEmpty() && movementAttributionV35(app) == stamp)

fun movementBytesV35(bytes: Long): String {
    val value = bytes.coerceAtLeast(0)
    return when {
        // Negative input is first clamped to "0 B". The Turkish locale writes a decimal comma, and
        // 1536 bytes takes the KB branch, where 1.5 rounds to "2 KB".
        value >= 1024*1024*1024 -> String.format(Locale.forLanguageTag("tr-TR"), "%.1f GB", value/(1024*1024*1024).toDouble())
        value >= 1024*1024 -> String.format(Locale.forLanguageTag("tr-TR"), "%.1f MB", value/(1024*1024).toDouble())
        value >= 1024 -> String.format(Locale.forLanguageTag("tr-TR"), "%.0f KB", value/1024.0)
        else -> "$value B"
    }
}
