package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val AppsBackground = Color(0xFF050811)
internal val AppsPanel = Color(0xFF0B1220)
internal val AppsBlue = Color(0xFF6A95FF)
internal val AppsText = Color(0xFFF2F5FA)
internal val AppsMuted = Color(0xFF98A6BC)
internal val AppsGreen = Color(0xFF59D98E)
internal val AppsAmber = Color(0xFFFFC857)
internal val AppsRed = Color(0xFFFF526B)

private fun toneColor(tone: AppToneV33) = when (tone) {
    AppToneV33.CLEAR -> AppsGreen
    AppToneV33.REVIEW -> AppsAmber
    AppToneV33.DANGER -> AppsRed
    AppToneV33.PENDING -> AppsMuted
}

/** The list the screen shows: the stored search text and filter applied, in label order. */
internal fun visibleAppsV33(state: AppsUiState): List<InstalledAppInfo> {
    val query = state.searchQuery.trim()
    return state.apps.filter { app ->
        (query.isEmpty() || app.label.contains(query, ignoreCase = true) ||
            app.packageName.contains(query, ignoreCase = true)) &&
            when (state.filter) {
                AppsFilter.ALL -> true
                AppsFilter.SUSPICIOUS -> app.threatAssessment.verdict == ThreatVerdict.MALICIOUS ||
                    app.threatAssessment.verdict == ThreatVerdict.SUSPICIOUS
                AppsFilter.DEBUGGABLE -> app.isDebuggable
            }
    }.sortedWith(InstalledAppLabelComparator())
}

private fun appsSummary(apps: List<InstalledAppInfo>) = AppsSummary(
    malicious = apps.count { it.threatAssessment.verdict == ThreatVerdict.MALICIOUS },
    suspicious = apps.count { it.threatAssessment.verdict == ThreatVerdict.SUSPICIOUS },
    highExposure = apps.count { it.attackSurfaceInfo.exposureScore >= 50 },
    debuggable = apps.count { it.isDebuggable },
    averageScore = if (apps.isEmpty()) 0 else apps.sumOf { it.securityScore.score } / apps.size
)

private fun severityColor(severity: Int) = when {
    severity >= 60 -> AppsRed
    severity >= 30 -> AppsAmber
    else -> AppsGreen
}

private fun riskDrivers(score: AppSecurityScore) = listOf(
    Triple("Tehdit", "Bilinen tehdit kayıtları ve hızlı kontrol", score.threatContribution),
    Triple("Davranış", "İzin ve yapılandırmadan çıkan davranış sinyalleri", score.behaviorContribution),
    Triple("Gizlilik", "En hassas kişisel veri erişimi", score.privacyContribution),
    Triple("Saldırı yüzeyi", "Dışa açık bileşenler", score.attackSurfaceContribution),
    Triple("İzinler", "Riskli izin bulguları", score.permissionContribution)
).map { (title, description, value) ->
    RiskDriverUi(title, description, "$value/100", severityColor(value))
}

@Composable
fun AppsScreen() {
    val vm: AppsViewModel = viewModel()
    val state by vm.uiState.collectAsState()
    // The detail follows the list, so a result that arrives after the app was opened is shown.
    val selected = state.selectedApp?.let { chosen ->
        state.apps.firstOrNull { it.packageName == chosen.packageName } ?: chosen
    }
    Box(Modifier.fillMaxSize().background(AppsBackground)) {
        if (selected != null) {
            AppDetailV33(selected, state.isIncrementalScanning, vm::clearSelectedApp)
        } else {
            AppsListV33(state, vm)
        }
    }
}

@Composable
private fun AppsListV33(state: AppsUiState, vm: AppsViewModel) {
    val visible = remember(state.apps, state.searchQuery, state.filter) { visibleAppsV33(state) }
    val overview = appsOverviewV33(state)
    val summary = remember(state.apps) { appsSummary(state.apps) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(content = AntivixAppsDesignV33Content.headerItem)
        item { OverviewCardV33(overview, summary, state.scanStatus, state.errorMessage, vm::loadApps) }
        item {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = vm::setSearchQuery,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Uygulama ara", color = AppsMuted) },
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AppsText,
                    unfocusedTextColor = AppsText,
                    focusedBorderColor = AppsBlue,
                    unfocusedBorderColor = AppsLineV33,
                    cursorColor = AppsBlue
                )
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(AppsFilter.ALL to "Tümü", AppsFilter.SUSPICIOUS to "Riskli", AppsFilter.DEBUGGABLE to "Hata ayıklanabilir")
                    .forEach { (filter, label) ->
                        val active = state.filter == filter
                        Surface(
                            modifier = Modifier.clickable { vm.setFilter(filter) },
                            shape = RoundedCornerShape(50.dp),
                            color = if (active) AppsBlue.copy(alpha = 0.18f) else AppsPanel,
                            border = BorderStroke(1.dp, if (active) AppsBlue else AppsLineV33)
                        ) {
                            Text(
                                label,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                color = if (active) AppsText else AppsMuted,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
            }
        }
        when {
            state.isLoading && state.apps.isEmpty() -> {
                item { AppsCardV33 { AppsScreenContent.preparingContent() } }
                items(5, itemContent = AntivixAppsDesignV33Content.placeholderItem)
            }
            visible.isEmpty() -> item { AppsCardV33 { AppsScreenContent.emptyContent() } }
            else -> items(visible, key = { it.packageName }) { app -> AppRowV33(app) { vm.selectApp(app) } }
        }
    }
}

@Composable
private fun AppsCardV33(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = AppsPanel,
        border = BorderStroke(1.dp, AppsLineV33),
        content = content
    )
}

@Composable
private fun OverviewCardV33(
    overview: AppsOverviewV33,
    summary: AppsSummary,
    status: String?,
    error: String?,
    onRefresh: () -> Unit
) {
    val accent = toneColor(overview.tone)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = AppsPanel,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.3f))
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    overview.title,
                    modifier = Modifier.weight(1f),
                    color = AppsText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Surface(shape = RoundedCornerShape(50.dp), color = AppsBlue.copy(alpha = 0.10f)) {
                    AppsScreenContent.localBadge()
                }
            }
            Text(overview.subtitle, color = AppsMuted, style = MaterialTheme.typography.bodyMedium)
            overview.percent?.let { percent ->
                Text("%$percent", color = accent, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatV33("Uygulama", overview.total.toString())
                StatV33("Zararlı", summary.malicious.toString())
                StatV33("Şüpheli", summary.suspicious.toString())
                StatV33("Ort. puan", summary.averageScore.toString())
            }
            (error ?: status)?.let { Text(it, color = if (error != null) AppsRed else AppsMuted, style = MaterialTheme.typography.bodySmall) }
            if (!overview.scanning) {
                TextButton(onClick = onRefresh) { Text("Yeniden tara", color = AppsBlue) }
            }
        }
    }
}

@Composable
private fun StatV33(label: String, value: String) {
    Column {
        Text(value, color = AppsText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = AppsMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun AppIconV33(packageName: String, label: String, size: Int = 46) {
    val context = LocalContext.current
    val icon by produceState<ImageBitmap?>(null, packageName) {
        value = withContext(Dispatchers.IO) { AppsIconCache.get(context, packageName) }
    }
    val bitmap = icon
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size.dp))
    } else {
        Box(
            Modifier.size(size.dp).background(AppsLineV33, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(label.take(1).uppercase(), color = AppsText, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun AppRowV33(app: InstalledAppInfo, onClick: () -> Unit) {
    val status = appStatusV33(app.threatAssessment.verdict)
    val accent = toneColor(status.tone)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = AppsPanel,
        border = BorderStroke(1.dp, AppsLineV33)
    ) {
        Row(
            Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIconV33(app.packageName, app.label)
            Column(Modifier.weight(1f)) {
                Text(app.label, color = AppsText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(app.packageName, color = AppsMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(status.shortTitle, color = accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${app.securityScore.score}", color = AppsText, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                Text(app.securityScore.band, color = AppsMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun SectionV33(title: String, content: @Composable ColumnScope.() -> Unit) {
    AppsCardV33 {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = AppsText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun LineV33(text: String, color: Color = AppsMuted) {
    Text(text, color = color, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun AppDetailV33(app: InstalledAppInfo, scanning: Boolean, onClose: () -> Unit) {
    val status = appStatusV33(app.threatAssessment.verdict)
    val accent = toneColor(status.tone)
    val surface = app.attackSurfaceInfo
    val integrity = app.integrityInfo
    val threat = app.threatAssessment
    val dates = DateFormat.getDateInstance(DateFormat.MEDIUM)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AppIconV33(app.packageName, app.label, 54)
                Column(Modifier.weight(1f)) {
                    Text(app.label, color = AppsText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(app.packageName, color = AppsMuted, style = MaterialTheme.typography.bodySmall)
                    Text("Sürüm ${app.versionName ?: app.versionCode} • hedef SDK ${app.targetSdk}", color = AppsMuted, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = onClose) { AntivixAppsDesignV33Content.closeLabel() }
            }
        }
        if (scanning && threat.verdict == ThreatVerdict.UNABLE_TO_ANALYZE) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = AppsPanel, contentColor = AppsText),
                    content = AppsScreenContent.analyzingCardContent
                )
            }
        }
        item {
            SectionV33(status.title) {
                LineV33(status.description, accent)
                LineV33(status.recommendation)
                appReasonsV33(threat).forEach { LineV33("• $it", AppsText) }
            }
        }
        item {
            SectionV33("Güvenlik puanı ${app.securityScore.score}/100") {
                LineV33("${app.securityScore.band} • güven ${app.securityScore.confidence}")
                riskDrivers(app.securityScore).forEach { driver ->
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(driver.title, color = AppsText, style = MaterialTheme.typography.bodyMedium)
                            LineV33(driver.description)
                        }
                        Text(driver.severity, color = driver.color, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        item {
            SectionV33("İzinler (${app.grantedPermissionCount}/${app.requestedPermissionCount} verildi)") {
                appAccessV33(app.grantedPermissions).forEach { access ->
                    LineV33("${access.title}: ${access.description}", AppsText)
                }
                app.permissionFindings.forEach { finding ->
                    LineV33("${finding.displayName} • ${finding.risk}${if (finding.granted) " • verildi" else ""}")
                }
            }
        }
        item {
            SectionV33("Saldırı yüzeyi • ${surface.exposureScore}/100") {
                LineV33("Etkinlik ${surface.exportedActivityCount}/${surface.activityCount} • Servis ${surface.exportedServiceCount}/${surface.serviceCount} • Alıcı ${surface.exportedReceiverCount}/${surface.receiverCount} • Sağlayıcı ${surface.exportedProviderCount}/${surface.providerCount}")
                LineV33("Korumasız dışa açık bileşen: ${surface.unprotectedExportedCount} • Intent eşleşmesi: ${surface.intentMatchCount}")
                val order = AttackSurfaceNameComparator(AttackSurfaceTypeComparator(AttackSurfaceRiskComparator()))
                surface.exportedComponents.sortedWith(order).forEach { component ->
                    LineV33("${component.type} ${component.name.substringAfterLast('.')} • ${component.riskSeverity} ${component.riskScore}", AppsText)
                }
            }
        }
        item {
            SectionV33("Bütünlük") {
                LineV33("Yükleyen: ${integrity.installerPackageName ?: "bilinmiyor"}")
                LineV33("İlk kurulum: ${dates.format(Date(integrity.firstInstallTime))} • Güncelleme: ${dates.format(Date(integrity.lastUpdateTime))}")
                if (integrity.hasMultipleSigners) LineV33("Birden fazla imzalayan var.", AppsAmber)
                integrity.signingCertificateSha256.forEach { LineV33(it) }
            }
        }
        item {
            SectionV33("Gizlilik") {
                if (app.privacyAssessments.isEmpty()) LineV33("Hassas veri izni yok.")
                app.privacyAssessments.forEach { LineV33("${it.title} • ${it.sensitivity}", severityColor(it.sensitivity)) }
            }
        }
        item {
            AppsCardV33 {
                Box(Modifier.padding(16.dp)) { AppBehaviorIntelligenceSection(app.behaviorAssessment) }
            }
        }
        item {
            SectionV33("Tehdit değerlendirmesi") {
                LineV33("${threat.verdict} • güven ${threat.confidence} • risk ${threat.riskScore}", accent)
                threat.evidence.forEach { LineV33(it, AppsText) }
                threat.detectionBasis.forEach { LineV33(it) }
            }
        }
    }
}
