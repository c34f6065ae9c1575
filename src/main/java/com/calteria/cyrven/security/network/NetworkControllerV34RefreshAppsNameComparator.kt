/*
 * Chains a locale-aware tie-break onto a base app comparator, so apps the delegate ranks equal are
 * ordered by name.
 */
package com.calteria.cyrven.security.network

import java.text.Collator
import java.util.Comparator

private class NetworkControllerV34RefreshAppsNameComparator(
    private val delegate: Comparator<NetworkAppV34>,
    private val collator: Collator
) : Comparator<NetworkAppV34> {
    override fun compare(a: NetworkAppV34, b: NetworkAppV34): Int {
        val previousCompare = delegate.compare(a, b)
        // The Collator's configured strength decides whether case and accents count when names are
        // compared.
        return if (previousCompare != 0) previousCompare else collator.compare(a.name, b.name)
    }
}
