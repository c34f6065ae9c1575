/*
 * Turns a speech-recognition transcript into a numeric PIN. parse rejects long or symbol-laden
 * text, lowercases it with Turkish rules and strips a trigger word. It then reads the remaining
 * words either as a sequence of digits or as a Turkish cardinal number. cardinal splits the words
 * at scale words, and group reads each section below one thousand from the hundreds, tens and
 * digit tables.
 */
package com.calteria.cyrven.security.theftguard

import java.util.Locale

object TheftGuardVoicePhrase {
    private val digits = mapOf(
        "sıfır" to "0", "sifir" to "0", "bir" to "1", "iki" to "2",
        "üç" to "3", "uc" to "3", "dört" to "4", "dort" to "4",
        "beş" to "5", "bes" to "5", "altı" to "6", "alti" to "6",
        "yedi" to "7", "sekiz" to "8", "dokuz" to "9",
    )
    private val tens = mapOf(
        "on" to 10L, "yirmi" to 20L, "otuz" to 30L, "kirk" to 40L, "elli" to 50L,
        "altmış" to 60L, "altmiş" to 60L, "altmis" to 60L, "yetmiş" to 70L, "yetmis" to 70L,
        "seksen" to 80L, "doksan" to 90L,
    )
    private val scales = mapOf("bin" to 1_000L, "milyon" to 1_000_000L, "milyar" to 1_000_000_000L)

    // Expects the trigger word ("antivix" or "anti vix" variants) followed by a PIN spoken
    // either digit by digit or as a Turkish cardinal number; returns the PIN or null.
    fun parse(finalText: String): String? {
        if (finalText.length > 200 || finalText.any { !(it.isLetterOrDigit() || it.isWhitespace() || it in ".,;:!?") }) return null
        val words = finalText.lowercase(Locale.forLanguageTag("tr-TR")).replace('ı', 'i')
            .replace(Regex("[.,;:!?]"), " ").trim().split(Regex("\\s+")).toMutableList()
        when {
            words.firstOrNull() in setOf("antivix", "antiviks", "antiwix", "antifix", "antifiks") -> words.removeAt(0)
            words.size >= 2 && words[0] == "anti" && words[1] in setOf("vix", "viks", "wix", "fix", "fiks") -> { words.removeAt(0); words.removeAt(0) }
            else -> return null
        }
        if (words.isEmpty()) return null
        // Digit words and numeric tokens may be mixed, so "bir 23 dört" yields "1234".
        val pin = if (words.all { it in digits || (it.isNotEmpty() && it.all { c -> c in '0'..'9' }) }) {
            buildString { for (word in words) append(if (word.all { it in '0'..'9' }) word else digits[word] ?: return null) }
        } else cardinal(words)?.toString() ?: return null
        // The length is checked on the final string, so a cardinal "bin" gives "1000" and is
        // accepted.
        return pin.takeIf { it.length in 4..12 }
    }

    /**
     * Only the first three results are tried; duplicate PINs are dropped and the first order is
     * kept.
     */
    fun candidates(finalResults: List<String>): List<String> = finalResults.take(3).mapNotNull(TheftGuardVoicePhrase::parse).distinct()

    private fun unit(word: String): Long? = digits[word]?.toLong()

    private fun group(words: List<String>): Long? {
        if (words.isEmpty()) return null
        if (words.size == 1 && words[0].all { it in '0'..'9' }) return words[0].toLongOrNull()?.takeIf { it in 0..999 }
        // "yüz" may appear only first or second; if second, a digit 1..9 before it multiplies it,
        // so "iki yüz elli üç" gives 200 + 50 + 3 = 253.
        val hundreds = words.indexOf("yüz").takeIf { it >= 0 } ?: words.indexOf("yuz")
        var value = 0L
        val rest = if (hundreds >= 0) {
            if (hundreds > 1) return null
            value = (if (hundreds == 0) 1L else unit(words[0])?.takeIf { it in 1..9 } ?: return null) * 100L
            words.drop(hundreds + 1)
        } else words
        // An empty remainder is valid only after a hundreds word.
        if (rest.isEmpty()) return value.takeIf { hundreds >= 0 }
        tens[rest[0]]?.let {
            if (rest.size > 2) return null
            return value + it + if (rest.size == 2) unit(rest[1])?.takeIf { unitValue -> unitValue in 1..9 } ?: return null else 0L
        }
        return if (rest.size == 1) unit(rest[0])?.let { value + it } else null
    }

    private fun cardinal(words: List<String>): Long? {
        var total = 0L
        var start = 0
        // Scales must strictly decrease, so "bin milyon" returns null.
        var highestScale = Long.MAX_VALUE
        for (index in words.indices) {
            val scale = scales[words[index]] ?: continue
            if (scale >= highestScale) return null
            val section = words.subList(start, index)
            // A bare "bin" means one thousand, so "iki milyon bin beş" gives 2,000,000 + 1,000 + 5
            // = 2001005; other scales need a multiplier of 1..999.
            val multiplier = if (section.isEmpty() && scale == 1_000L) 1L else group(section)?.takeIf { it in 1..999 } ?: return null
            total += multiplier * scale
            highestScale = scale
            start = index + 1
        }
        if (start < words.size) total += group(words.drop(start)) ?: return null
        return total.takeIf { it in 0 until 1_000_000_000_000L }
    }
}
