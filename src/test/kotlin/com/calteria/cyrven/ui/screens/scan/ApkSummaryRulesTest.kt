/*
 * Plain JUnit checks of the APK summary rules. summarizeApkV24 gets copies of one complete,
 * low-risk snapshot, each differing in one or two fields. The note helpers are checked on single
 * inputs.
 */
package com.calteria.cyrven.ui.screens.scan

import org.junit.Assert.assertEquals
import org.junit.Test

class ApkSummaryRulesTest {
    /**
     * Baseline with every check done, privacy 90 and both risks 10, which the first assert shows
     * is GOOD.
     */
    private val complete = ApkSnapshotV24(
        phase = ApkPhaseV24.RESULT, threatAvailable = true, complete = true,
        privacyScore = 90, behaviorRisk = 10, staticRisk = 10
    )

    @Test
    fun toneOrderMaliciousThenIncompleteThenReview() {
        assertEquals(ApkToneV24.GOOD, summarizeApkV24(complete).tone)
        // A malicious verdict shows DANGER even when checks are missing.
        assertEquals(ApkToneV24.DANGER, summarizeApkV24(complete.copy(malicious = true, missing = listOf("APK yapısı"))).tone)
        // Incompleteness hides a suspicious flag.
        assertEquals(ApkToneV24.UNKNOWN, summarizeApkV24(complete.copy(suspicious = true, privacyScore = null)).tone)
        // Privacy 74 is under the 75 bound, static 69 under the 70 bound.
        assertEquals(ApkToneV24.ATTENTION, summarizeApkV24(complete.copy(privacyScore = 74)).tone)
        assertEquals(ApkToneV24.GOOD, summarizeApkV24(complete.copy(staticRisk = 69)).tone)
    }

    @Test
    fun notesRankUnknownSeveritiesForReviewAndMatchSmsSendingFirst() {
        // An unknown severity ranks 2, above info's 0.
        assertEquals(2, apkSeverityRankV24("weird"))
        assertEquals(0, apkSeverityRankV24("info"))
        assertEquals("Erişim: SMS gönderme", apkNoteV24("android.permission.SEND_SMS", 3).title)
        assertEquals(ApkAreaV24.CODE, apkNoteV24("Runtime.exec shell", 2).area)
    }
}
