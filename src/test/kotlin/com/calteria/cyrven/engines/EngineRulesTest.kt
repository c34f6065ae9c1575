/*
 * Pins the scoring rules of four security engines with fixed inputs and exact expected outputs.
 * Static behaviour analysis turns APK metadata and a manifest into ordered signals and a risk
 * score capped at 100. The permission combination analyzer reports overlapping combinations, but
 * only for fully qualified names. The score service takes points off 100 per finding and maps the
 * result to a risk band. The checkup engine turns three raw numbers into item scores, statuses and
 * an overall verdict.
 */
package com.calteria.cyrven.engines

import com.calteria.cyrven.domain.model.AnalysisStatus
import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.apk.ApkManifestInfo
import com.calteria.cyrven.security.apk.ApkMetadata
import com.calteria.cyrven.security.behavior.BehaviorSignalType
import com.calteria.cyrven.security.behavior.StaticBehaviorAnalyzer
import com.calteria.cyrven.security.checkup.CheckupStatus
import com.calteria.cyrven.security.checkup.SecurityCheckupEngine
import com.calteria.cyrven.security.permission.PermissionCombinationAnalyzer
import com.calteria.cyrven.security.risk.RiskLevel
import com.calteria.cyrven.security.score.SecurityScoreCalculator
import com.calteria.cyrven.security.score.SecurityScoreService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    @Test
    fun staticBehaviourReadsFullPermissionNamesAndClampsTheScore() {
        // The debuggable flag and targetSdk 23 are the inputs that the DEBUGGABLE_APP and
        // LOW_TARGET_SDK signals expected below rest on.
        val metadata = ApkMetadata("com.x", "X", "1.0", 1L, targetSdk = 23, minSdk = 21, isDebuggable = true)
        // Every permission is written in full, because the analyzers match whole permission
        // strings; the single service and the BootReceiver receiver are the remaining inputs to
        // the expected signals.
        val manifest = ApkManifestInfo(
            permissions = listOf(
                "android.permission.INTERNET", "android.permission.READ_SMS",
                "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.BIND_ACCESSIBILITY_SERVICE"
            ),
            activities = emptyList(), services = listOf("S"), receivers = listOf("BootReceiver"), providers = emptyList()
        )
        // The third argument is empty, so only the metadata and the manifest can produce signals
        // here.
        val result = StaticBehaviorAnalyzer().analyze(metadata, manifest, emptyList())

        // The comparison covers the whole list in order, so adding, removing or reordering a
        // behaviour rule changes this expectation.
        assertEquals(
            listOf(
                BehaviorSignalType.DEBUGGABLE_APP, BehaviorSignalType.ACCESSIBILITY_SERVICE,
                BehaviorSignalType.OVERLAY_AND_INSTALL_PATTERN, BehaviorSignalType.SMS_NETWORK_PATTERN,
                BehaviorSignalType.BOOT_BACKGROUND_PATTERN, BehaviorSignalType.LOW_TARGET_SDK
            ),
            result.signals.map { it.type }
        )
        // 10 + 25 + 25 + 20 + 15 + 12 = 107, reported as 100.
        assertEquals(100, result.riskScore)
    }

    @Test
    fun permissionCombinationsOverlapAndNeedFullNames() {
        // The three permissions form three combinations, and all of them are reported: the
        // three-way one first at CRITICAL, then each pair at HIGH. A larger combination does not
        // hide the pairs inside it.
        val ids = PermissionCombinationAnalyzer.analyze(
            listOf(
                "android.permission.BIND_ACCESSIBILITY_SERVICE",
                "android.permission.SYSTEM_ALERT_WINDOW",
                "android.permission.REQUEST_INSTALL_PACKAGES"
            )
        ).map { it.id to it.severity }
        assertEquals(
            listOf(
                "permission_combo_accessibility_overlay_install" to SecuritySeverity.CRITICAL,
                "permission_combo_accessibility_overlay" to SecuritySeverity.HIGH,
                "permission_combo_overlay_install" to SecuritySeverity.HIGH
            ),
            ids
        )
        // The same permissions without the android.permission prefix match no combination at all.
        assertTrue(PermissionCombinationAnalyzer.analyze(listOf("BIND_ACCESSIBILITY_SERVICE", "SYSTEM_ALERT_WINDOW")).isEmpty())
    }

    @Test
    fun scoreBandsCountOnlyFindingsThatAffectTheScore() {
        val service = SecurityScoreService(SecurityScoreCalculator())
        // Makes one finding per severity, with its index as the id. The flag ignored sets
        // affectsScore to false on every finding at once.
        fun score(vararg severities: SecuritySeverity, ignored: Boolean = false) = service.calculate(
            SecurityAnalysisResult(
                AnalysisTarget("f"),
                severities.mapIndexed { i, s -> SecurityFinding("$i", "t", "d", s, SecurityConfidence.HIGH, affectsScore = !ignored) },
                AnalysisStatus.COMPLETED
            )
        )
        // The expected values fit fixed deductions: LOW 5 (100 - 10 = 90), MEDIUM 12 (100 - 24 =
        // 76) and HIGH 22 (100 - 27 = 73). CRITICAL would then be 40, since 100 - 40 - 22 - 12 =
        // 26, and three CRITICALs fall below zero and end at 0.
        assertEquals(100 to RiskLevel.SAFE, score().let { it.score to it.riskLevel })
        assertEquals(90 to RiskLevel.SAFE, score(SecuritySeverity.LOW, SecuritySeverity.LOW).let { it.score to it.riskLevel })
        assertEquals(76 to RiskLevel.LOW, score(SecuritySeverity.MEDIUM, SecuritySeverity.MEDIUM).let { it.score to it.riskLevel })
        assertEquals(73 to RiskLevel.MEDIUM, score(SecuritySeverity.HIGH, SecuritySeverity.LOW).let { it.score to it.riskLevel })
        assertEquals(26 to RiskLevel.HIGH, score(SecuritySeverity.CRITICAL, SecuritySeverity.HIGH, SecuritySeverity.MEDIUM).let { it.score to it.riskLevel })
        assertEquals(0 to RiskLevel.CRITICAL, score(SecuritySeverity.CRITICAL, SecuritySeverity.CRITICAL, SecuritySeverity.CRITICAL).let { it.score to it.riskLevel })
        // A CRITICAL finding with affectsScore false takes nothing off, so the score stays at the
        // empty-list value of 100.
        assertEquals(100, score(SecuritySeverity.CRITICAL, ignored = true).score)
    }

    @Test
    fun checkupItemsInvertBehaviourRiskAndScorePermissionCounts() {
        // A security score of 150 is reported as 100. Behaviour risk 30 becomes a score of 70 (100
        // - 30), and four permission findings give 40.
        val result = SecurityCheckupEngine().evaluate(securityScore = 150, behaviorScore = 30, permissionFindingCount = 4)
        assertEquals(listOf(100, 70, 40), result.items.map { it.score })
        assertEquals(
            listOf(CheckupStatus.PASSED, CheckupStatus.WARNING, CheckupStatus.RISK),
            result.items.map { it.status }
        )
        assertEquals("4 izin bulgusu", result.items.last().evidence)
        // The overall score is the mean of the three items, (100 + 70 + 40) / 3 = 70. The overall
        // status is still RISK, the status of the worst item.
        assertEquals(70, result.overallScore)
        assertEquals(CheckupStatus.RISK, result.overallStatus)
        // With no arguments at all, nothing counts as analysed.
        assertEquals(CheckupStatus.NOT_ANALYZED, SecurityCheckupEngine().evaluate().overallStatus)
    }
}
