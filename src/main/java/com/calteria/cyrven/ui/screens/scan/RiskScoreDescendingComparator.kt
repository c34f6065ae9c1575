package com.calteria.cyrven.ui.screens.scan

import java.util.Comparator

/**
 * Lower-tier sort: when the base comparator ties, higher risk scores rank
 * above lower ones.
 */
class RiskScoreDescendingComparator(
    private val baseComparator: Comparator<DeviceAppThreatFinding>,
) : Comparator<DeviceAppThreatFinding> {
    override fun compare(a: DeviceAppThreatFinding, b: DeviceAppThreatFinding): Int {
        val previousCompare = baseComparator.compare(a, b)
        // The arguments are swapped for descending order: scores 80 and 30 give a negative result,
        // so 80 comes first.
        return if (previousCompare != 0) previousCompare
               else compareValues(b.riskScore, a.riskScore)
    }
}
