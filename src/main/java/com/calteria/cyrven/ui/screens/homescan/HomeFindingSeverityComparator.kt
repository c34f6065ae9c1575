package com.calteria.cyrven.ui.screens.homescan

import com.calteria.cyrven.security.homescan.HomeFindingKind
import com.calteria.cyrven.security.homescan.HomeScanFinding

import kotlin.comparisons.compareValues

// Orders findings by severity: malicious first, then suspicious, then everything else.
internal class HomeFindingSeverityComparator<T> : Comparator<HomeScanFinding> {
    /**
     * Maps each kind to a rank (0 malicious, 1 suspicious, 2 anything else) and compares the
     * ranks. Equal ranks return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: HomeScanFinding, b: HomeScanFinding): Int = compareValues(
        when (a.kind) {
            HomeFindingKind.MALICIOUS -> 0
            HomeFindingKind.SUSPICIOUS -> 1
            else -> 2
        },
        when (b.kind) {
            HomeFindingKind.MALICIOUS -> 0
            HomeFindingKind.SUSPICIOUS -> 1
            else -> 2
        },
    )
}
