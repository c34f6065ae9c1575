package com.calteria.cyrven.security.network

import java.net.IDN

object DomainsV34 {
    private val label = Regex("[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?")

    /**
     * Shared hosting and cloud domains that carry many unrelated sites. A list entry naming one of
     * them is never reported itself, so one bad site does not block every site under it.
     */
    val infrastructure: Set<String> = setOf(
        "amazonaws.com", "cloudfront.net", "azurewebsites.net", "blob.core.windows.net", "blogspot.com",
        "github.io", "githubusercontent.com", "googleapis.com", "googleusercontent.com", "appspot.com",
        "firebaseapp.com", "web.app", "herokuapp.com", "netlify.app", "vercel.app", "pages.dev",
        "workers.dev", "r2.dev", "akamaihd.net", "fastly.net", "cloudflare.net", "ngrok.io"
    )

    /**
     * Lower-case ASCII name without a trailing dot, at most 253 characters in labels of 1..63
     * characters, or null when the input is no such name. Dotted IPv4 literals pass unchanged.
     */
    fun normalize(input: String): String? {
        var value = input.trim().lowercase().removeSuffix(".")
        if (value.isEmpty()) return null
        if (value.any { it.code > 127 }) value = runCatching { IDN.toASCII(value, IDN.ALLOW_UNASSIGNED).lowercase() }.getOrNull() ?: return null
        if (value.length > 253) return null
        return value.takeIf { name -> name.split('.').all { label.matches(it) } }
    }

    /**
     * One blocklist line to a domain: comments and blank lines give null; plain names, hosts-file
     * lines ("0.0.0.0 name"), "*.name" and "||name^" are read. Bare labels without a dot are skipped.
     */
    fun entry(line: String): String? {
        val text = line.substringBefore('#').trim()
        if (text.isEmpty() || text.startsWith("!")) return null
        val parts = text.split(' ', '\t').filter { it.isNotEmpty() }
        var name = if (parts.size > 1 && parts[0] in setOf("0.0.0.0", "127.0.0.1", "::", "::1")) parts[1] else parts[0]
        name = name.removePrefix("||").removeSuffix("^").removePrefix("*.")
        return normalize(name)?.takeIf { it.contains('.') }
    }
}
