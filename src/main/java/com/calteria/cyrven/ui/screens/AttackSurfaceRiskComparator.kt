/*
 * Orders exported components by riskScore, highest first, because b's score is compared before
 * a's.
 */
package com.calteria.cyrven.ui.screens

import kotlin.comparisons.compareValues

internal class AttackSurfaceRiskComparator : Comparator<AppExportedComponent> {
    override fun compare(a: AppExportedComponent, b: AppExportedComponent): Int = compareValues(b.riskScore, a.riskScore)
}
