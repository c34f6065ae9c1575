/*
 * Runs the device-scan screen from one HomeDeepScanViewModel. The screen reads uiState and calls
 * back only selectMode, startScan and stopScan. Two state fields decide which items the lazy list
 * holds. While isRunning is true, a progress card with a stop button and a dismissible background
 * note replace the start button. A non-null result adds the verdict card, the unresolved findings
 * in severity order, and the more-findings and scope items. Mode cards are disabled while a scan
 * runs, so the mode cannot change mid-scan.
 */
package com.calteria.cyrven.ui.screens.homescan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteria.cyrven.security.homescan.HomeDeepScanViewModel
import com.calteria.cyrven.security.homescan.HomeFindingKind
import com.calteria.cyrven.security.homescan.HomeScanFinding
import com.calteria.cyrven.security.homescan.HomeScanModeV44

/**
 * These are the screen's fixed colours, used directly instead of MaterialTheme, so this screen
 * does not follow the app theme.
 */
private val ScanBg = Color(0xFF050A12)
private val ScanCard = Color(0xFF101B2C)
private val ScanBorder = Color(0xFF263B54)
private val ScanText = Color(0xFFE8F1FC)
private val ScanMuted = Color(0xFF9DB0C8)
private val ScanBlue = Color(0xFF6797FF)
private val ScanAmber = Color(0xFFFFC857)
private val ScanRed = Color(0xFFFF526B)

/**
 * The when has no else branch, so it compiles only while these four values cover every
 * HomeToneV32. CLEAR borrows AntivixGreen from this package.
 */
private fun toneColor(tone: HomeToneV32) = when (tone) {
    HomeToneV32.CLEAR -> AntivixGreen
    HomeToneV32.NOTICE -> ScanBlue
    HomeToneV32.CAUTION -> ScanAmber
    HomeToneV32.DANGER -> ScanRed
}

/**
 * The device scan: the user picks QUICK or DEEP and starts it; while it runs the progress and a stop
 * button show; afterwards the verdict, the findings and the coverage summary. The view model it
 * creates also schedules the background Downloads check.
 */
@Composable
fun HomeDeepScanScreen(onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same scan
    // state survives recomposition. onBack calls nothing on the view model.
    val viewModel: HomeDeepScanViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the dismissal across configuration changes. Nothing resets it to
    // false, so once dismissed the note stays hidden for later scans while this screen's saved
    // state lives.
    var backgroundNoteDismissed by rememberSaveable { mutableStateOf(false) }
    // Copying the result into a local val lets the null check below smart-cast it; a property of
    // another object could not be smart-cast.
    val result = state.result

    Box(modifier = Modifier.fillMaxSize().background(ScanBg)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "‹",
                        modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(horizontal = 9.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 28.sp
                    )
                    Text("Cihaz taraması", color = ScanText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All modes are listed in declaration order. selected compares each one with
                    // the state's mode, and enabled goes false for all of them during a scan.
                    HomeScanModeV44.entries.forEach { mode ->
                        ModeCard(mode, selected = state.scanModeV44 == mode, enabled = !state.isRunning) { viewModel.selectMode(mode) }
                    }
                }
            }
            item { AntivixDeviceReadyNoticeV39() }
            if (state.isRunning) {
                item {
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = ScanCard, border = BorderStroke(1.dp, ScanBorder)) {
                        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val progress = state.progress
                            // The percentage text passes through the same homeProgressV32 as the
                            // bar, then is multiplied by 100 and truncated by toInt. For example,
                            // a return value of 0.456f shows as 45.
                            Text("${state.scanModeV44.title} sürüyor • %${(homeProgressV32(progress.percent) * 100).toInt()}", color = ScanText, fontWeight = FontWeight.SemiBold)
                            // The lambda form of progress reads the value during drawing rather
                            // than during composition.
                            LinearProgressIndicator(
                                progress = { homeProgressV32(progress.percent) },
                                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                                color = ScanBlue,
                                trackColor = ScanBorder
                            )
                            // The item-count line appears only when totalItems is above 0.
                            // Otherwise the card shows just the text and the bar.
                            if (progress.totalItems > 0) Text("${progress.completedItems} / ${progress.totalItems} öğe", color = ScanMuted, fontSize = 13.sp)
                            if (progress.currentItem.isNotBlank()) Text(progress.currentItem, color = ScanText, fontSize = 13.sp)
                            if (progress.currentDetail.isNotBlank()) Text(progress.currentDetail, color = ScanMuted, fontSize = 12.sp, lineHeight = 18.sp)
                            Button(
                                onClick = viewModel::stopScan,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = ScanRed)
                            ) { Text("Durdur", color = Color.White, fontWeight = FontWeight.ExtraBold) }
                        }
                    }
                }
                // The note appears only while a scan runs and until the user dismisses it.
                if (!backgroundNoteDismissed) {
                    item {
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = ScanCard, border = BorderStroke(1.dp, ScanBorder)) {
                            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                HomeDeepScanScreenComposables.backgroundNote()
                                HomeDeepScanScreenComposables.backgroundDescription()
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The first button leaves the screen through onBack, the same
                                    // as the back arrow. The second button only hides the note.
                                    TextButton(onClick = onBack, content = HomeDeepScanScreenComposables.moveToBackgroundLabel)
                                    TextButton(onClick = { backgroundNoteDismissed = true }, content = HomeDeepScanScreenComposables.waitLabel)
                                }
                            }
                        }
                    }
                }
            } else {
                item {
                    Button(
                        onClick = viewModel::startScan,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(17.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ScanBlue)
                    ) {
                        // The label depends only on whether an earlier result exists; either way
                        // the click calls startScan.
                        Text(if (result == null) "TARAMAYI BAŞLAT" else "YENİDEN TARA", color = Color.White, fontWeight = FontWeight.ExtraBold)
                        HomeDeepScanScreenComposables.arrowIcon()
                    }
                }
            }
            if (result != null) {
                // The verdict is recomputed from the result on each composition. Its tone sets
                // both the card border and the title colour.
                val verdict = homeVerdictV39(result)
                item {
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = ScanCard, border = BorderStroke(1.dp, toneColor(verdict.tone))) {
                        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(verdict.title, color = toneColor(verdict.tone), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            Text(verdict.caption, color = ScanMuted, fontSize = 13.sp, lineHeight = 19.sp)
                            Text("Güvenlik puanı: ${result.score}/100", color = ScanText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Each segment takes its count from the result; zero counts still
                            // appear in the legend.
                            SegmentBar(
                                listOf(
                                    ReportSegment("Zararlı", result.maliciousCount, ScanRed),
                                    ReportSegment("Şüpheli", result.suspiciousCount, ScanAmber),
                                    ReportSegment("Uyarı", result.warningCount, ScanBlue),
                                )
                            )
                        }
                    }
                }
                // Findings whose id is in resolvedIdsV54 are dropped before sorting. Because the
                // empty state checks this filtered list, a result whose findings are all resolved
                // shows the empty state.
                val findings = result.findings.filterNot { it.id in result.resolvedIdsV54 }.sortedWith(HomeFindingSeverityComparator<HomeScanFinding>())
                if (findings.isEmpty()) {
                    item { HomeDeepScanScreenComposables.emptyState() }
                } else {
                    // These items have no key, so Compose identifies each finding card by its
                    // position in the sorted list.
                    items(findings.size) { index -> FindingCard(findings[index]) }
                }
                // These two items receive the whole result, not the filtered list, so resolved
                // findings are still part of their input.
                item { AntivixDeviceMoreFindingsV39(result) }
                item { AntivixDeviceScopeV39(result) }
            }
        }
    }
}

/**
 * clip comes before clickable, so the touch ripple stays inside the rounded shape. With enabled
 * false, taps are ignored while a scan runs.
 */
@Composable
private fun ModeCard(mode: HomeScanModeV44, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) Color(0xFF12233A) else ScanCard,
        border = BorderStroke(1.dp, if (selected) ScanBlue else ScanBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(mode.title, color = if (selected) ScanBlue else ScanText, fontWeight = FontWeight.Bold)
            Text(mode.description, color = ScanMuted, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * The bar is drawn only when the counts sum above 0, and zero segments are left out because
 * Modifier.weight rejects values that are not positive. For example, counts 2, 0 and 6 split the
 * bar into 2/8 and 6/8 of the width, while the legend row still lists all three.
 */
@Composable
private fun SegmentBar(segments: List<ReportSegment>) {
    val total = segments.sumOf { it.value }
    if (total > 0) {
        Row(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))) {
            segments.filter { it.value > 0 }.forEach { segment ->
                Box(modifier = Modifier.weight(segment.value.toFloat()).fillMaxSize().background(segment.color))
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        segments.forEach { Text("${it.label}: ${it.value}", color = it.color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun FindingCard(finding: HomeScanFinding) {
    // This when also has no else branch, so every HomeFindingKind must be given an accent here.
    val accent = when (finding.kind) {
        HomeFindingKind.MALICIOUS -> ScanRed
        HomeFindingKind.SUSPICIOUS -> ScanAmber
        HomeFindingKind.WARNING -> ScanBlue
    }
    // The border uses the accent at half alpha, while the title uses it at full strength.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = ScanCard, border = BorderStroke(1.dp, accent.copy(alpha = 0.5f))) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(finding.title, color = accent, fontWeight = FontWeight.Bold)
            Text(finding.description, color = ScanText, fontSize = 13.sp, lineHeight = 19.sp)
            (finding.path ?: finding.packageName)?.let { Text(it, color = ScanMuted, fontSize = 12.sp) }
            // At most three evidence lines are shown per finding, and any further entries are not
            // displayed.
            finding.evidence.take(3).forEach { Text("• $it", color = ScanMuted, fontSize = 12.sp, lineHeight = 17.sp) }
        }
    }
}
