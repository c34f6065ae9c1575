/*
 * Orders exported components by a parent comparator and, only on its tie, by name, so orderings
 * can be chained.
 */
package com.calteria.cyrven.ui.screens

import kotlin.comparisons.compareValues

internal class AttackSurfaceNameComparator(
    private val parent: Comparator<AppExportedComponent>
) : Comparator<AppExportedComponent> {
    override fun compare(a: AppExportedComponent, b: AppExportedComponent): Int {
        val previousCompare = parent.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.name, b.name)
    }
}
