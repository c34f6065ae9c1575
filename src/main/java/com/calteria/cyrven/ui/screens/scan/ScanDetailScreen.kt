package com.calteria.cyrven.ui.screens.scan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.security.checkup.GlobalDeviceSecurityStore
import com.calteria.cyrven.ui.components.CyrvenPrimaryButton
import com.calteria.cyrven.ui.components.DeviceSecurityBreakdownCard
import com.calteria.cyrven.ui.components.DeviceSecuritySummaryCard

private val DetailBg = Color(0xFF050811)
private val DetailPanel = Color(0xFF0B1220)
private val DetailPanel2 = Color(0xFF0F192A)
private val DetailBorder = Color(0xFF1C2A42)
private val DetailBlue = Color(0xFF6A95FF)
private val DetailText = Color(0xFFF2F5FA)
private val DetailMuted = Color(0xFF98A6BC)
private val DetailGood = Color(0xFF59D98E)
private val DetailWarn = Color(0xFFF2B233)
private val DetailBad = Color(0xFFFF6B6B)

/**
 * Full device check (route scan/device): the security checkup, the installed-app threat scan and
 * the device privacy scan of the shared ScanViewModel. APK mode shows the behaviour signals of the
 * last file scan.
 */
@Composable
fun ScanDetailScreen(
    mode: ScanMode,
    onBack: () -> Unit,
    vm: ScanViewModel,
) {
    val state by vm.uiState.collectAsState()
    val overview by GlobalDeviceSecurityStore.overview.collectAsState()
    val busy = state.isDeviceSecurityScanning || state.isDevicePrivacyScanning

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DetailBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        OutlinedButton(onClick = onBack, content = backButtonLabel)

        if (mode == ScanMode.APK) {
            val signals = state.behaviorAnalysisResult?.signals.orEmpty()
            DetailCard("BEHAVIOR") {
                if (signals.isEmpty()) noBehaviorSignals() else signals.forEach { signal ->
                    DetailLine(signal.title, signal.description, signal.severity.name)
                }
            }
            return@Column
        }

        Surface(shape = RoundedCornerShape(24.dp), border = BorderStroke(1.dp, DetailBorder), color = DetailPanel) {
            fullDeviceCheckHeader()
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            CyrvenPrimaryButton(
                text = "Güvenlik kontrolünü başlat",
                onClick = vm::runSecurityCheckup,
                modifier = Modifier.weight(1f)
            )
            OutlinedButton(onClick = vm::scanDevicePrivacy, modifier = Modifier.weight(1f)) {
                Text("Gizlilik taraması")
            }
        }
        if (busy) loadingIndicator()

        listOfNotNull(state.deviceSecurityErrorMessage, state.devicePrivacyErrorMessage, state.historyErrorMessage)
            .distinct()
            .forEach { Text(it, color = DetailBad, style = MaterialTheme.typography.bodySmall) }

        overview?.let { current ->
            DeviceSecuritySummaryCard(overview = current, onSecurityCheck = vm::runSecurityCheckup)
            DeviceSecurityBreakdownCard(
                checkupScore = current.checkupScore,
                networkScore = current.networkScore,
                networkFindingCount = current.networkFindingCount
            )
        }

        state.securityCheckupResult?.let { checkup ->
            DetailCard("SECURITY CHECKUP") {
                Text(
                    "Checkup skoru: ${checkup.overallScore}/100",
                    color = DetailText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "${checkup.overallStatus.name} • Uyarı: ${checkup.warningCount} • Risk: ${checkup.riskCount}",
                    color = DetailMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                checkup.items.forEach { item ->
                    DetailLine(item.title, item.evidence ?: item.description, item.status.name)
                }
            }
        }

        state.deviceAppSecurityScanResult?.let { apps ->
            DetailCard("UYGULAMA TEHDİT TARAMASI") {
                Text(
                    "Taranan: ${apps.scannedAppCount} • Temiz: ${apps.cleanCount} • Zararlı: ${apps.maliciousCount} • " +
                        "Şüpheli: ${apps.suspiciousCount} • İncelenemedi: ${apps.unableToAnalyzeCount}",
                    color = DetailText,
                    style = MaterialTheme.typography.bodyMedium
                )
                apps.findings
                    .sortedWith(RiskScoreDescendingComparator(ThreatVerdictComparator()))
                    .forEach { finding ->
                        DetailLine(
                            "${finding.label} (${finding.packageName})",
                            finding.evidence.firstOrNull() ?: finding.confidence,
                            "${finding.verdict} • ${finding.riskScore}"
                        )
                    }
            }
        }

        if (state.devicePrivacyScore != null || state.devicePrivacySummary != null) {
            DetailCard("GİZLİLİK") {
                state.devicePrivacyScore?.let {
                    Text("Gizlilik skoru: $it/100", color = DetailText, fontWeight = FontWeight.Bold)
                }
                state.devicePrivacySummary?.let { summary ->
                    Text(
                        "Hassas erişim: ${summary.totalSensitiveAccesses}",
                        color = DetailMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    summary.categories.forEach { category ->
                        DetailLine(category.category.name, "${category.appCount} uygulama", "${category.highestSensitivity}")
                    }
                }
                state.devicePrivacyAppRisks
                    .sortedWith(PrivacyAppRiskScoreComparator().reversed())
                    .take(10)
                    .forEach { risk ->
                        DetailLine(risk.appName, risk.reasons.joinToString(" • "), "${risk.riskLevel.name} • ${risk.score}")
                    }
            }
        }
    }
}

@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = DetailPanel,
        border = BorderStroke(1.dp, DetailBorder)
    ) {
        Column(
            modifier = Modifier
                .background(Brush.linearGradient(listOf(DetailPanel, DetailPanel2)))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = DetailBlue, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}

@Composable
private fun DetailLine(title: String, text: String, badge: String) {
    val accent = when {
        badge.startsWith("MALICIOUS") || badge.startsWith("RISK") || badge.startsWith("HIGH") || badge.startsWith("CRITICAL") -> DetailBad
        badge.startsWith("SUSPICIOUS") || badge.startsWith("WARNING") || badge.startsWith("MEDIUM") -> DetailWarn
        badge.startsWith("PASSED") || badge.startsWith("LOW") -> DetailGood
        else -> DetailMuted
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = DetailText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(text, color = DetailMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text(badge, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

/** Back arrow label for the outlined back button. */
private val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u2039", style = MaterialTheme.typography.headlineSmall)
}

/** Header panel describing the full device check. */
@Composable
private fun fullDeviceCheckHeader() {
    Column(
        modifier = Modifier
            .background(
                Brush.linearGradient(
                    listOf(DetailBlue.copy(alpha = 0.09f), DetailPanel, DetailPanel2)
                )
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        // Background comes before padding in the chain, so the gradient also fills the 18.dp
        // inset; the three texts sit 11.dp apart through spacedBy.
        Text(
            "FULL DEVICE CHECK",
            color = DetailBlue,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            "Cihaz\u0131n g\u00fcvenlik y\u00fczeyini kontrol ediyoruz",
            color = DetailText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // No maxLines is set, so this text wraps to as many lines as the width requires.
        Text(
            "Uygulamalar, tehdit sinyalleri, gizlilik kontrolleri ve g\u00fcvenlik checkup sonu\u00e7lar\u0131 burada tek ak\u0131\u015fta toplan\u0131r.",
            color = DetailMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** Small centered progress spinner. */
@Composable
private fun loadingIndicator() {
    Box(contentAlignment = Alignment.Center) {
        // The Box centers the 22.dp spinner when the slot it fills is larger.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.4.dp
        )
    }
}

/** Placeholder shown when no behavior signals were found. */
@Composable
private fun noBehaviorSignals() {
    Text(
        "Anlaml\u0131 bir behavior sinyali bulunmad\u0131.",
        modifier = Modifier.padding(13.dp),
        color = Color(0xFF66BB6A),
        style = MaterialTheme.typography.bodySmall
    )
}
