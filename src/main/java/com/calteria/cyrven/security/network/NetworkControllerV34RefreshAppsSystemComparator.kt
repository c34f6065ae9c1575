/*
 * Orders apps by their system value in natural order, so for a Boolean, false sorts first.
 */
package com.calteria.cyrven.security.network

import java.util.Comparator

private class NetworkControllerV34RefreshAppsSystemComparator : Comparator<NetworkAppV34> {
    override fun compare(a: NetworkAppV34, b: NetworkAppV34): Int = compareValues(a.system, b.system)
}
