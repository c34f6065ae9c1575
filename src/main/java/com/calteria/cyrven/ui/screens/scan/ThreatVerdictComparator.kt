package com.calteria.cyrven.ui.screens.scan

import java.util.Comparator

/**
 * Upper-tier sort: MALICIOUS findings rank above all others.
 */
class ThreatVerdictComparator : Comparator<DeviceAppThreatFinding> {
    /**
     * The arguments are swapped so true sorts first; all non-MALICIOUS verdicts tie.
     */
    override fun compare(a: DeviceAppThreatFinding, b: DeviceAppThreatFinding): Int =
        compareValues(b.verdict == "MALICIOUS", a.verdict == "MALICIOUS")
}
