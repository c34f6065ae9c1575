/*
 * Comparator for NetworkUsageV34 keyed on upload plus download.
 */
package com.calteria.cyrven.security.network

import java.util.Comparator

// Orders by total traffic, largest first.
private class NetworkControllerV34PublishTrafficComparator : Comparator<NetworkUsageV34> {
    /**
     * Passing b's sum first reverses the natural order, and equal totals return 0.
     */
    override fun compare(a: NetworkUsageV34, b: NetworkUsageV34): Int =
        compareValues((b.upload + b.download), (a.upload + a.download))
}
