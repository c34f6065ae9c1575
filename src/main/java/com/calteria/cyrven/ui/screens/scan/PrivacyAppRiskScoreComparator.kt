/*
 * Supplies a Comparator that sorts PrivacyAppRisk entries by their score alone.
 */
package com.calteria.cyrven.ui.screens.scan

import com.calteria.cyrven.security.privacy.PrivacyAppRisk

// Orders privacy risks by ascending score.
class PrivacyAppRiskScoreComparator : Comparator<PrivacyAppRisk> {

    /**
     * Equal scores return 0, so a stable sort such as sortedWith keeps their input order; use
     * reversed() to put the highest score first.
     */
    override fun compare(
        a: PrivacyAppRisk,
        b: PrivacyAppRisk
    ): Int = compareValues(a.score, b.score)
}
