/*
 * Adapts an iterable of ApplicationInfo to Kotlin's Grouping keyed by uid, so packages sharing one
 * uid fall into a single group for eachCount, fold or aggregate.
 */
package com.calteria.cyrven.security.network

import android.content.pm.ApplicationInfo

import kotlin.collections.Grouping

private class NetworkControllerV34RefreshAppsGrouping(
    private val iterable: Iterable<ApplicationInfo>
) : Grouping<ApplicationInfo, Int> {
    override fun sourceIterator(): Iterator<ApplicationInfo> = iterable.iterator()
    override fun keyOf(element: ApplicationInfo): Int = element.uid
}
