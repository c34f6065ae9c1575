/*
 * Orders strings by natural String.compareTo, which is case-sensitive and compares by character
 * code.
 */
package com.calteria.cyrven.security.network

import java.util.Comparator

private class NetworkControllerV34InspectWifiComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a, b)
}
