/*
 * Defers to a parent comparator and breaks only its ties by component type, letting sort keys be
 * stacked.
 */
package com.calteria.cyrven.ui.screens

import kotlin.comparisons.compareValues

internal class AttackSurfaceTypeComparator(
    private val parent: Comparator<AppExportedComponent>
) : Comparator<AppExportedComponent> {
    override fun compare(a: AppExportedComponent, b: AppExportedComponent): Int {
        val previousCompare = parent.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.type, b.type)
    }
}
