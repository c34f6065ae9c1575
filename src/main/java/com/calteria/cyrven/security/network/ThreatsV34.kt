/*
 * Looks up a host in two domain indexes, walking from the full name up through its parent domains
 * and honouring permanent and time-limited exceptions. The volatile fields let other threads swap
 * whole indexes or exception sets while lookups read them.
 */
package com.calteria.cyrven.security.network

class ThreatsV34 {
    @Volatile var malware: DomainIndexV34? = null
    @Volatile var phishing: DomainIndexV34? = null
    @Volatile var exceptions: Set<String> = emptySet()
    @Volatile var temporaryExceptions: Map<String, Long> = emptyMap()

    /**
     * Returns null for unparseable input or exceptions. For "a.b.example.com" it checks that name,
     * then "b.example.com", then "example.com", stopping before the bare "com". Phishing is
     * checked before malware.
     */
    fun find(input: String): ThreatV34? {
        val domain = DomainsV34.normalize(input) ?: return null
        // A temporary exception holds only while its stored time is later than now; a missing
        // entry counts as 0 and never exempts.
        if (domain in exceptions || (temporaryExceptions[domain] ?: 0L) > System.currentTimeMillis()) return null
        var current = domain
        while (current.contains('.')) {
            // Infrastructure domains are never reported themselves, but their parents still are
            if (current !in DomainsV34.infrastructure) {
                if (phishing?.contains(current) == true) return ThreatV34(domain, current, ThreatKindV34.PHISHING, "PhishDestroy")
                if (malware?.contains(current) == true) return ThreatV34(domain, current, ThreatKindV34.MALWARE, "HaGeZi TIF Medium")
            }
            // IP addresses are only checked as a whole
            if (domain.all { it.isDigit() || it == '.' }) break
            // Drops the leftmost label; once no dot remains the loop ends.
            current = current.substringAfter('.')
        }
        return null
    }
}
