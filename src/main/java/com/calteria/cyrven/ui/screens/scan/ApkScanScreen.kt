package com.calteria.cyrven.ui.screens.scan

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.ui.components.CyrvenPrimaryButton
import com.calteria.cyrven.ui.screens.scan.components.ThreatReportSection

private val ApkBg = Color(0xFF060B14)
private val ApkPanel = Color(0xFF101B2C)
private val ApkBorder = Color(0xFF2C405B)
private val ApkText = Color(0xFFF0F5FD)
private val ApkMuted = Color(0xFFA5B3C9)
private val ApkIce = Color(0xFF9DC7FF)

private fun ApkToneV24.color(): Color = when (this) {
    ApkToneV24.BLUE -> ApkIce
    ApkToneV24.GOOD -> Color(0xFF59D98E)
    ApkToneV24.ATTENTION -> Color(0xFFF2B233)
    ApkToneV24.DANGER -> Color(0xFFFF6B6B)
    ApkToneV24.UNKNOWN -> ApkMuted
}

/**
 * APK / file scan (route scan/apk): the user picks a file through the system picker; the shared
 * ScanViewModel hashes and analyses it and saves the scan to history. APKs end in the
 * summarizeApkV24 summary, other files in the file-scan result; both show the threat report.
 */
@Composable
fun ApkScanScreen(
    onBack: () -> Unit,
    vm: ScanViewModel,
) {
    val context = LocalContext.current
    val state by vm.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString)
                size = cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)
            }
        }
        vm.processSelectedFile(uri, name ?: uri.lastPathSegment, size, resolver.getType(uri)) {
            resolver.openInputStream(uri)
        }
    }
    val pick = { picker.launch(arrayOf("application/vnd.android.package-archive", "*/*")) }
    val snapshot = apkSnapshotV24(state)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ApkBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OutlinedButton(onClick = onBack) {
            Text("\u2039", style = MaterialTheme.typography.headlineSmall)
        }

        CyrvenScanAnimationSection(
            state = state.animationState,
            onDelete = vm::requestDelete,
            onCancelDelete = vm::cancelDelete,
            onAnimationFinished = vm::onAnimationFinished
        )

        when (snapshot.phase) {
            ApkPhaseV24.IDLE -> AntivixScanCategoryCardV23(
                AntivixScanCategoryV23(
                    id = "apk",
                    title = "APK Derin Tarama",
                    description = "APK dosyanı seç, güvenlik risklerini ayrıntılı incele.",
                    actionLabel = "APK Seç ve Tara",
                    onClick = pick,
                    artwork = {}
                )
            )

            ApkPhaseV24.RUNNING -> ApkCard {
                Text(snapshot.stage, color = ApkText, fontWeight = FontWeight.SemiBold)
                val percent = snapshot.progressPercent
                if (percent != null) {
                    LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(), color = ApkIce)
                    Text("%$percent", color = ApkMuted, style = MaterialTheme.typography.labelSmall)
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = ApkIce)
                }
            }

            ApkPhaseV24.RESULT -> {
                if (state.apkDeepStaticScanResult != null || state.apkMetadata != null) {
                    ApkSummary(snapshot, summarizeApkV24(snapshot), state.fileMetadata?.sha256)
                } else {
                    FileResult(state)
                }
                state.threatReport?.let { ThreatReportSection(it) }
                CyrvenPrimaryButton(text = "Başka dosya seç", onClick = pick, modifier = Modifier.fillMaxWidth())
            }
        }
        state.historyErrorMessage?.let { Text(it, color = ApkToneV24.DANGER.color(), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ApkCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = ApkPanel,
        border = BorderStroke(1.dp, ApkBorder)
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}

@Composable
private fun ApkSummary(snapshot: ApkSnapshotV24, summary: ApkSummaryV24, sha256: String?) {
    ApkCard {
        Text(summary.title, color = summary.tone.color(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(summary.caption, color = ApkText, style = MaterialTheme.typography.bodyMedium)
        Text(summary.advice, color = ApkMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            listOfNotNull(snapshot.name, snapshot.version, snapshot.sizeBytes?.let { "$it bayt" }).joinToString(" • "),
            color = ApkText,
            style = MaterialTheme.typography.labelLarge
        )
        sha256?.let { Text("SHA-256: $it", color = ApkMuted, style = MaterialTheme.typography.labelSmall) }
        summary.checks.forEach { check ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(check.title, modifier = Modifier.weight(1f), color = ApkText, style = MaterialTheme.typography.bodyMedium)
                Text(check.label, color = check.tone.color(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }
        summary.notes.forEach { note ->
            Column {
                Text(note.title, color = ApkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(note.text, color = ApkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun FileResult(state: ScanUiState) {
    ApkCard {
        Text("DOSYA TARAMASI", color = ApkIce, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
        Text(state.fileMetadata?.name ?: "Dosya", color = ApkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        state.fileMetadata?.sha256?.let { Text("SHA-256: $it", color = ApkMuted, style = MaterialTheme.typography.labelSmall) }
        state.scoreResult?.let {
            Text("Güvenlik skoru: ${it.score}/100 • ${it.riskLevel.name}", color = ApkText, style = MaterialTheme.typography.titleMedium)
        }
        state.analysisResult?.findings.orEmpty().forEach { finding ->
            Column {
                Text("${finding.severity.name} • ${finding.title}", color = ApkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(finding.description, color = ApkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        state.errorMessage?.let { Text(it, color = ApkToneV24.DANGER.color(), style = MaterialTheme.typography.bodySmall) }
    }
}
