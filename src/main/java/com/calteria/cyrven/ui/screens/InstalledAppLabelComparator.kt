/*
 * Orders installed apps alphabetically by label, lowercasing both sides so letter case never
 * changes order.
 */
package com.calteria.cyrven.ui.screens

import kotlin.comparisons.compareValues

internal class InstalledAppLabelComparator : Comparator<InstalledAppInfo> {
    override fun compare(a: InstalledAppInfo, b: InstalledAppInfo): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
