package com.calteria.cyrven.history

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.data.local.database.CyrvenDatabase
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/**
 * Test support shared by the history and report tests. The Compose rule hosts screens in a plain
 * ComponentActivity, which the app's manifest does not list, so it is registered first; after each
 * test the CyrvenDatabase singleton is closed, as each Robolectric test gets a fresh app.
 */
internal fun composeRuleFor(rule: AndroidComposeTestRule<*, ComponentActivity>): TestRule =
    RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }

        override fun finished(description: Description) = closeHistoryDatabase()
    }).around(rule)

internal fun historyComposeRule() = createAndroidComposeRule<ComponentActivity>()

/** Every text on screen, in layout order. */
internal fun AndroidComposeTestRule<*, *>.texts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }

/** Waits (Room works on its own threads) until [condition] holds for the screen's texts. */
internal fun AndroidComposeTestRule<*, *>.awaitTexts(condition: (List<String>) -> Boolean): List<String> {
    waitUntil(10_000) { condition(texts()) }
    return texts()
}

internal fun event(
    timestamp: Long,
    title: String,
    eventType: String = "FILE_SCAN",
    severity: String = "LOW",
    securityScore: Int? = null,
    findingCount: Int = 0,
    highRiskCount: Int = 0,
    criticalRiskCount: Int = 0,
    privacyScore: Int? = null,
    behaviorRisk: Int? = null
) = ScanHistoryEntity(
    timestamp = timestamp,
    eventType = eventType,
    severity = severity,
    title = title,
    description = "$title completed.",
    result = "Security Score: ${securityScore ?: "-"}/100",
    securityScore = securityScore,
    privacyScore = privacyScore,
    behaviorRisk = behaviorRisk,
    findingCount = findingCount,
    highRiskCount = highRiskCount,
    criticalRiskCount = criticalRiskCount
)

internal fun closeHistoryDatabase() {
    val field = CyrvenDatabase::class.java.getDeclaredField("Instance").apply { isAccessible = true }
    (field.get(null) as CyrvenDatabase?)?.close()
    field.set(null, null)
}
