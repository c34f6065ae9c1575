/*
 * Shows MovementControllerV35's movement report. It collects the controller's state into
 * MovementUiV35, renders status, learning progress, notification settings and incident cards, and
 * routes each button to a controller method or a system settings screen. onStart attaches this
 * screen to the controller and onStop detaches it. The incident id from the intent extra is held
 * in Compose state, so a new intent delivered to a running instance moves that incident to the top
 * without rebuilding the content.
 */
package com.calteria.cyrven.security.behavior

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The movement report the notification opens: the controller's incidents, newest first, with the
 * notified one (extra "antivix_movement_report") on top. The screen counts as a viewer while
 * started, so no notification is shown over it.
 */
class AntivixMovementReportActivityV35 : ComponentActivity() {
    /**
     * Held in Compose state so a change in onNewIntent recomposes the list with the new incident
     * on top. When it is null, no incident is moved up.
     */
    private val opened = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        opened.value = intent.getStringExtra("antivix_movement_report")
        val controller = MovementControllerV35.get(this)
        // The controller rereads the permission on its next publish.
        val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { controller.refresh() }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // collectAsState recomposes the whole screen on every MovementUiV35 the controller
                // emits.
                val ui by controller.state.collectAsState()
                MovementReportV35(
                    ui, opened.value,
                    onNotifications = controller::setNotifications,
                    onReview = controller::review,
                    onClear = controller::clearReports,
                    canManage = controller::canManage,
                    onManage = { app -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))) },
                    onUsageAccess = { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
                    onNotificationPermission = { if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    onClose = ::finish
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the newest delivery rather than the one that
        // created the activity.
        setIntent(intent)
        opened.value = intent.getStringExtra("antivix_movement_report")
    }

    override fun onStart() {
        super.onStart()
        // Paired with detach in onStop, so the controller knows when the report is visible.
        MovementControllerV35.get(this).attach()
    }

    override fun onStop() {
        // Detach runs before super.onStop, while the activity is still in its started state.
        MovementControllerV35.get(this).detach()
        super.onStop()
    }
}

@Composable
private fun MovementReportV35(
    ui: MovementUiV35,
    opened: String?,
    onNotifications: (Boolean) -> Unit,
    onReview: (String) -> Unit,
    onClear: () -> Unit,
    canManage: (MovementAppV35) -> Boolean,
    onManage: (MovementAppV35) -> Unit,
    onUsageAccess: () -> Unit,
    onNotificationPermission: () -> Unit,
    onClose: () -> Unit,
) {
    // Sorting by a Boolean in descending order puts true first. The sort is stable, so the other
    // incidents keep the controller's order: ids [a, b, c] with b opened give [b, a, c].
    val incidents = ui.incidents.sortedByDescending { it.id == opened }
    Column(
        Modifier.fillMaxSize().background(MoveBackground35).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Uygulama hareketleri", color = MoveText35, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Kapat", color = MoveBlue35) }
        }
        MoveCard35 {
            Text(
                when {
                    ui.loading -> "Hareket kayıtları yükleniyor."
                    ui.active -> "Ağ koruması açıkken uygulama trafiği izleniyor."
                    else -> ui.pausedReason
                },
                color = MoveText35, fontSize = 14.sp
            )
            // learnedDays is shown against a fixed figure of 7 and is not clamped here.
            Text("Öğrenme: ${ui.learnedDays}/7 gün · ${ui.learnedApps} uygulama", color = MoveMuted35, fontSize = 12.sp)
            // Missing usage access takes precedence. The unreadable-record note appears only when
            // access is granted but the record is unavailable.
            if (!ui.usageAccess) {
                Text("Kullanım erişimi kapalı: uygulamanın ekranda açık olup olmadığı bilinemiyor.", color = MoveMuted35, fontSize = 12.sp)
                TextButton(onClick = onUsageAccess) { Text("Kullanım erişimini aç", color = MoveBlue35) }
            } else if (!ui.usageAvailable) {
                Text("Kullanım kaydı şu anda okunamıyor.", color = MoveMuted35, fontSize = 12.sp)
            }
            // An empty storageError means no error and hides the line.
            if (ui.storageError.isNotEmpty()) Text(ui.storageError, color = MoveRed35, fontSize = 12.sp)
        }
        MoveCard35 {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bildirimler", color = MoveText35, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Switch(checked = ui.notifications, onCheckedChange = onNotifications)
            }
            // The switch stays usable without the permission; only this note and its button are
            // added.
            if (!ui.notificationPermission) {
                Text("Bildirim izni verilmedi; uyarılar gösterilemez.", color = MoveMuted35, fontSize = 12.sp)
                TextButton(onClick = onNotificationPermission) { Text("Bildirim izni ver", color = MoveBlue35) }
            }
        }
        if (incidents.isEmpty()) {
            // While loading, an empty text stands in place of the no-reports message.
            Text(if (ui.loading) "" else "Kayıtlı hareket raporu yok.", color = MoveMuted35, fontSize = 14.sp)
        } else {
            incidents.forEach { incident -> MoveIncident35(incident, canManage, onManage, onReview) }
            // The clear button appears only when at least one incident is listed.
            TextButton(onClick = onClear) { Text("Raporları temizle", color = MoveRed35) }
        }
    }
}

@Composable
private fun MoveIncident35(
    incident: MovementIncidentV35,
    canManage: (MovementAppV35) -> Boolean,
    onManage: (MovementAppV35) -> Unit,
    onReview: (String) -> Unit,
) {
    // The when is exhaustive, so a new MovementToneV35 constant will not compile until it gets a
    // colour here.
    val tone = when (incident.tone) {
        MovementToneV35.ATTENTION -> MoveAmber35
        MovementToneV35.CHANGE -> MoveBlue35
        MovementToneV35.BLOCKED -> MoveRed35
    }
    MoveCard35 {
        // The header shows the kind label, then the time of the last occurrence in the tr-TR
        // format "d MMM HH:mm". A count suffix follows only when count is above 1, for example " ·
        // 3 kez".
        Text("${incident.kind.labelV35()} · ${SimpleDateFormat("d MMM HH:mm", Locale.forLanguageTag("tr-TR")).format(Date(incident.last))}" +
            if (incident.count > 1) " · ${incident.count} kez" else "", color = tone, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(incident.appName, color = MoveMuted35, fontSize = 12.sp)
        Text(incident.title, color = MoveText35, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(incident.explanation, color = MoveText35, fontSize = 13.sp)
        incident.evidence.forEach { Text("• $it", color = MoveMuted35, fontSize = 12.sp) }
        if (incident.address.isNotEmpty()) Text("Adres: ${incident.address}", color = MoveMuted35, fontSize = 12.sp)
        // The listed value is added in parentheses only when the source line is shown and listed
        // is non-empty.
        if (incident.source.isNotEmpty()) Text("Kaynak: ${incident.source}" + if (incident.listed.isNotEmpty()) " (${incident.listed})" else "", color = MoveMuted35, fontSize = 12.sp)
        Row {
            // Reviewed incidents show plain text. Others show a button that passes the incident id
            // to onReview.
            if (incident.reviewed) Text("İncelendi", color = MoveMuted35, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp))
            else TextButton(onClick = { onReview(incident.id) }) { Text("İncelendi olarak işaretle", color = MoveBlue35) }
            // The manage button appears only for incidents with an attributed app that canManage
            // accepts.
            incident.app?.takeIf(canManage)?.let { app -> TextButton(onClick = { onManage(app) }) { Text("Uygulamayı yönet", color = MoveBlue35) } }
        }
    }
}

@Composable
private fun MoveCard35(content: @Composable () -> Unit) {
    // Shared card frame for the status, notification and incident panels.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MovePanel35, border = BorderStroke(1.dp, MoveLine35)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * Exhaustive label mapping, so adding a MovementKindV35 constant requires a label here.
 */
private fun MovementKindV35.labelV35(): String = when (this) {
    MovementKindV35.PERMISSIONS -> "İzin değişikliği"
    MovementKindV35.PLAIN_HTTP -> "Şifresiz bağlantı"
    MovementKindV35.BAD_ADDRESS -> "Tehdit listesi"
    MovementKindV35.CLEARTEXT_AUTH -> "Şifresiz kimlik bilgisi"
    MovementKindV35.UPLOAD_CHANGE -> "Veri gönderimi"
    MovementKindV35.CONNECTION_CHANGE -> "Bağlantı davranışı"
    MovementKindV35.CORRELATED_RISK -> "Birlikte görülen risk"
}

/**
 * Fixed palette shared by every composable in this file, used alongside darkColorScheme.
 */
private val MoveBackground35 = Color(0xFF050A12)
private val MovePanel35 = Color(0xFF0B1724)
private val MoveLine35 = Color(0x5A5F8FCC)
private val MoveText35 = Color(0xFFF1F6FC)
private val MoveMuted35 = Color(0xFF7F93A8)
private val MoveBlue35 = Color(0xFF77A6FF)
private val MoveAmber35 = Color(0xFFFFC46B)
private val MoveRed35 = Color(0xFFFF6B6B)
