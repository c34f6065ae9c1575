package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import com.calteria.cyrven.ui.screens.history.ScanHistoryViewModel
import com.calteria.cyrven.ui.screens.history.TimelineViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The "Geçmiş" tab: every saved scan event, newest first (the DAO's order), with delete and
 * delete-all. Rows come from TimelineViewModel; the deletes go through ScanHistoryViewModel. The
 * reports built from this history are opened from here.
 */
@Composable
fun TimelineScreen(
    onOpenReports: () -> Unit,
    timelineViewModel: TimelineViewModel = viewModel(),
    historyViewModel: ScanHistoryViewModel = viewModel()
) {
    val history by timelineViewModel.history.collectAsState()
    val errorMessage by historyViewModel.errorMessage.collectAsState()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Spacer(modifier = Modifier.height(16.dp))
            TimelineHeader(
                count = history.size,
                onOpenReports = onOpenReports,
                onDeleteAll = historyViewModel::deleteAllScans
            )
        }

        errorMessage?.let { message ->
            item { Text(text = message, color = MaterialTheme.colorScheme.error) }
        }

        if (history.isEmpty()) {
            item { TimelineEmptyCard() }
        }

        items(history, key = { it.id }) { scan ->
            TimelineEventCard(
                scan = scan,
                onDelete = { historyViewModel.deleteScan(scan) }
            )
        }

        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

@Composable
private fun TimelineHeader(
    count: Int,
    onOpenReports: () -> Unit,
    onDeleteAll: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "CYRVEN / SCAN HISTORY",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )

            Text(
                text = "Tarama Geçmişi",
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                text = "$count kayıt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Column(horizontalAlignment = Alignment.End) {
            TextButton(onClick = onOpenReports) {
                Text(text = "Raporlar")
            }

            if (count > 0) {
                TextButton(onClick = onDeleteAll) {
                    Text(text = "Tümünü sil", color = Color(0xFFE57373))
                }
            }
        }
    }
}

@Composable
private fun TimelineEmptyCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Text(
            text = "Henüz kayıtlı tarama yok.",
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun TimelineEventCard(
    scan: ScanHistoryEntity,
    onDelete: () -> Unit
) {
    val color = severityColor(scan.severity)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = scan.eventType,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )

                Text(
                    text = scan.severity,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            Text(
                text = scan.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Text(
                text = scan.description,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )

            Text(
                text = scan.result,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatTimestamp(scan.timestamp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )

                TextButton(onClick = onDelete) {
                    Text(text = "Sil", color = Color(0xFFE57373))
                }
            }
        }
    }
}

/**
 * Severity strings are RiskLevel or SecuritySeverity names, or the checkup's LOW/MEDIUM/HIGH/UNKNOWN.
 */
private fun severityColor(severity: String): Color {
    return when (severity) {
        "CRITICAL" -> Color(0xFFE53935)
        "HIGH" -> Color(0xFFFF7043)
        "MEDIUM" -> Color(0xFFFFC107)
        "LOW" -> Color(0xFF9CCC65)
        "SAFE" -> Color(0xFF66BB6A)
        else -> Color(0xFF7E8AA3)
    }
}

private fun formatTimestamp(timestamp: Long): String {
    val formatter = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
    return formatter.format(Date(timestamp))
}
