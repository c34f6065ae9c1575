package com.calteria.cyrven.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteria.cyrven.security.network.AntivixNetworkVpnV34
import com.calteria.cyrven.security.network.GuardStatusV34
import com.calteria.cyrven.security.network.NetworkAppV34
import com.calteria.cyrven.security.network.NetworkControllerV34
import com.calteria.cyrven.security.network.NetworkSecurityResult
import com.calteria.cyrven.security.network.NetworkStartPolicyV48
import com.calteria.cyrven.security.network.NetworkStartStepV48
import com.calteria.cyrven.security.network.NetworkToneV48
import com.calteria.cyrven.security.network.NetworkUiV34
import com.calteria.cyrven.security.network.RuleV34
import com.calteria.cyrven.security.network.networkHealthV48
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val NetBg34 = Color(0xFF050811)
internal val NetPanel34 = Color(0xFF0B1220)
internal val NetLine34 = Color(0xFF1C2A42)
internal val NetBlue34 = Color(0xFF6A95FF)
internal val NetGreen34 = Color(0xFF59D98E)
internal val NetAmber34 = Color(0xFFFFC857)
internal val NetInk34 = Color(0xFFF2F5FA)
internal val NetMuted34 = Color(0xFF98A6BC)
private val NetShape34 = RoundedCornerShape(20.dp)

private const val NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
private const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

/** Switch with an accessibility description; disabled below the API a rule needs. */
@Composable
internal fun NetSwitch34(checked: Boolean, description: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = description },
        colors = SwitchDefaults.colors(checkedThumbColor = NetInk34, checkedTrackColor = NetBlue34, uncheckedTrackColor = NetLine34),
    )
}

/** Turning Wi-Fi access back on applies at once; cutting it waits for the screen's confirmation. */
internal class WifiToggleHandler(
    private val app: NetworkAppV34,
    private val controller: NetworkControllerV34,
    private val pending: MutableState<Pair<NetworkAppV34, RuleV34>?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val rule = app.rule.copy(wifi = enabled)
        if (enabled) controller.rule(app.packageName, rule) else pending.value = app to rule
    }
}

/** Turning mobile access back on applies at once; cutting it waits for the screen's confirmation. */
internal class MobileToggleHandler(
    private val app: NetworkAppV34,
    private val controller: NetworkControllerV34,
    private val pending: MutableState<Pair<NetworkAppV34, RuleV34>?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val rule = app.rule.copy(mobile = enabled)
        if (enabled) controller.rule(app.packageName, rule) else pending.value = app to rule
    }
}

/**
 * The "Ağ" tab: the one-shot network check (NetworkViewModel) and the Antivix network guard
 * (NetworkControllerV34 and its VPN service).
 */
@Composable
fun NetworkScreen(viewModel: NetworkViewModel = viewModel()) {
    val context = LocalContext.current
    val controller = remember { NetworkControllerV34.get(context) }
    DisposableEffect(controller) {
        controller.attach()
        onDispose { controller.detach() }
    }
    val state by controller.state.collectAsState()
    val check by viewModel.uiState.collectAsState()
    var busy by remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<Pair<NetworkAppV34, RuleV34>?>(null) }

    // Each launcher's answer re-enters the start policy; a refusal stops the start.
    lateinit var proceed: () -> Unit
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) proceed() else { busy = false; controller.noteError("Android VPN izni verilmedi.") }
    }
    val localPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        controller.permissionChanged()
        if (granted) proceed() else { busy = false; controller.noteError("Yerel ağ izni gerekli.") }
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        controller.permissionChanged(); proceed()
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        controller.permissionChanged()
    }
    proceed = {
        val step = NetworkStartPolicyV48.next(
            localRequired = controller.localPermissionRequired(),
            localGranted = !controller.needsLocalPermission(),
            vpnGranted = VpnService.prepare(context) == null,
            notificationsGranted = Build.VERSION.SDK_INT < 33 || controller.hasPermission(NOTIFICATIONS),
            notificationsAsked = controller.permissionAsked(NOTIFICATIONS),
        )
        when (step) {
            NetworkStartStepV48.LOCAL_PERMISSION -> localPermission.launch(LOCAL_NETWORK)
            NetworkStartStepV48.VPN_CONSENT -> VpnService.prepare(context)?.let(vpnConsent::launch) ?: proceed()
            NetworkStartStepV48.NOTIFICATIONS -> { controller.rememberPermission(NOTIFICATIONS); notificationPermission.launch(NOTIFICATIONS) }
            NetworkStartStepV48.START -> {
                busy = false
                ContextCompat.startForegroundService(context, guardIntent(context, AntivixNetworkVpnV34.START))
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(NetBg34),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Ağ", color = NetInk34, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item {
            GuardCard(state, busy,
                onStart = { busy = true; proceed() },
                onStop = { context.startService(guardIntent(context, AntivixNetworkVpnV34.STOP)) },
                onPause = { minutes -> context.startService(guardIntent(context, AntivixNetworkVpnV34.PAUSE).putExtra("minutes", minutes)) },
                onResume = { ContextCompat.startForegroundService(context, guardIntent(context, AntivixNetworkVpnV34.RESUME)) },
                onSystemSettings = { runCatching { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
            )
        }
        item { CheckCard(check.result, check.isLoading, check.errorMessage, viewModel::refreshNetworkState) }
        item { ActivityCard(state, controller) }
        item { ListsCard(state) { controller.updateLists(force = true) } }
        item { WifiCard(state, controller) { locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION) } }
        item { SettingsCard(state, controller) }
        item {
            NetCard {
                Title("Uygulama kuralları")
                when {
                    state.appsError.isNotEmpty() -> {
                        Line(state.appsError, NetAmber34)
                        TextButton(onClick = controller::refreshApps) { Text("Yeniden dene", color = NetBlue34) }
                    }
                    state.appsLoading -> Line("Uygulamalar yükleniyor…")
                    state.apps.isEmpty() -> Line("İnternet izni olan uygulama bulunamadı.")
                }
            }
        }
        items(state.apps, key = { it.packageName }) { app ->
            NetCard { AntivixNetworkRuleContent(appIcon(context, app.packageName), app, controller, pending) }
        }
    }

    pending.value?.let { (app, rule) ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            containerColor = NetPanel34,
            title = { Text("Erişimi kapat", color = NetInk34) },
            text = {
                val where = if (!rule.wifi && app.rule.wifi) "Wi-Fi" else "mobil veri"
                val group = if (app.groupSize > 1) " Aynı erişimi paylaşan ${app.groupSize} uygulamanın tümü etkilenir." else ""
                Text("${app.name} uygulamasının $where üzerinden internete erişimi kapatılacak.$group", color = NetMuted34)
            },
            confirmButton = { TextButton(onClick = { controller.rule(app.packageName, rule); pending.value = null }) { Text("Kapat", color = NetAmber34) } },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Vazgeç", color = NetBlue34) } },
        )
    }
}

private fun guardIntent(context: Context, action: String) = Intent(context, AntivixNetworkVpnV34::class.java).setAction(action)

private fun appIcon(context: Context, packageName: String): ImageBitmap? {
    NetIcons34.cache.get(packageName)?.let { return it }
    return runCatching {
        val drawable = context.packageManager.getApplicationIcon(packageName)
        val width = drawable.intrinsicWidth.takeIf { it > 0 }?.coerceAtMost(96) ?: 96
        val height = drawable.intrinsicHeight.takeIf { it > 0 }?.coerceAtMost(96) ?: 96
        drawable.toBitmap(width, height, Bitmap.Config.ARGB_8888).asImageBitmap().also { NetIcons34.cache.put(packageName, it) }
    }.getOrNull()
}

private fun toneColor(tone: NetworkToneV48) = when (tone) {
    NetworkToneV48.GREEN -> NetGreen34
    NetworkToneV48.AMBER -> NetAmber34
    else -> NetBlue34
}

private fun time(value: Long) = if (value <= 0) "—" else SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("tr-TR")).format(Date(value))

private fun bytes(value: Long): String = when {
    value >= 1024L * 1024L -> "%.1f MB".format(Locale.ROOT, value / 1048576.0)
    value >= 1024L -> "%.1f KB".format(Locale.ROOT, value / 1024.0)
    else -> "$value B"
}

@Composable
private fun NetCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = NetShape34, color = NetPanel34, border = BorderStroke(1.dp, NetLine34)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun Title(text: String) = Text(text, color = NetInk34, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun Line(text: String, color: Color = NetMuted34) = Text(text, color = color, fontSize = 13.sp, lineHeight = 18.sp)

@Composable
private fun Pair34(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = NetMuted34, fontSize = 13.sp)
        Text(value, color = NetInk34, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = NetInk34, fontSize = 14.sp, modifier = Modifier.weight(1f))
        NetSwitch34(checked, label, true, onChange)
    }
}

@Composable
private fun GuardCard(
    state: NetworkUiV34,
    busy: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: (Int) -> Unit,
    onResume: () -> Unit,
    onSystemSettings: () -> Unit,
) {
    val health = networkHealthV48(state, busy)
    val accent = toneColor(health.tone)
    NetCard {
        Text(health.badge, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(health.title, color = NetInk34, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Line(health.description)
        if (state.error.isNotEmpty()) Line(state.error, NetAmber34)
        if (state.otherVpn) Line("Başka bir VPN açık. Korumayı başlatmak onun yerini alır.", NetAmber34)
        if (state.storageError.isNotEmpty()) Line(state.storageError, NetAmber34)
        if (state.status == GuardStatusV34.PAUSED && state.pauseRemaining > 0) Line("Kalan süre: ${(state.pauseRemaining + 59_999) / 60_000} dk")
        val colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = NetBg34)
        when {
            state.alwaysOn -> {
                Line(if (state.lockdown) "Sürekli açık VPN ve VPN'siz bağlantı engeli Android ayarlarında açık." else "Sürekli açık VPN Android ayarlarında açık.")
                OutlinedButton(onClick = onSystemSettings) { Text("VPN ayarlarını aç", color = NetBlue34) }
            }
            state.status == GuardStatusV34.ON || state.status == GuardStatusV34.STARTING -> {
                Button(onClick = onStop, colors = colors) { Text("Korumayı kapat") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(5, 15, 60).forEach { minutes -> OutlinedButton(onClick = { onPause(minutes) }) { Text("$minutes dk duraklat", color = NetBlue34, fontSize = 12.sp) } }
                }
            }
            state.status == GuardStatusV34.PAUSED -> {
                Button(onClick = onResume, colors = colors) { Text("Devam et") }
                OutlinedButton(onClick = onStop) { Text("Korumayı kapat", color = NetBlue34) }
            }
            else -> Button(onClick = onStart, enabled = !busy, colors = colors) { Text("Korumayı başlat") }
        }
    }
}

@Composable
private fun CheckCard(result: NetworkSecurityResult?, loading: Boolean, error: String?, onRefresh: () -> Unit) {
    NetCard {
        Title("Ağ denetimi")
        if (loading) Line("Ağ durumu okunuyor…")
        if (!error.isNullOrBlank()) Line(error, NetAmber34)
        if (result != null) {
            Pair34("Bağlantı", if (result.isConnected) result.connectionType else "Yok")
            Pair34("Aktarım", result.transports.joinToString(", ").ifBlank { "—" })
            Pair34("İnternet doğrulandı", if (result.isValidated) "Evet" else "Hayır")
            Pair34("Giriş ekranı (captive portal)", if (result.isCaptivePortal) "Var" else "Yok")
            Pair34("Ölçülü bağlantı", if (result.isMetered) "Evet" else "Hayır")
            Pair34("VPN", if (result.isVpnActive) "Açık" else "Kapalı")
            Pair34("DNS", result.dnsServers.joinToString(", ").ifBlank { "—" })
            Pair34("Proxy", result.proxyAddress?.takeIf { it.isNotBlank() } ?: "Yok")
            Pair34("Wi-Fi güvenliği", result.wifiSecurityType)
            result.findings.forEach { finding ->
                Text(finding.title, color = NetInk34, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
                Line("${finding.severity.name} · ${finding.description}")
                finding.recommendation?.let { Line(it, NetBlue34) }
            }
        }
        OutlinedButton(onClick = onRefresh, enabled = !loading) { Text("Yenile", color = NetBlue34) }
    }
}

@Composable
private fun ActivityCard(state: NetworkUiV34, controller: NetworkControllerV34) {
    NetCard {
        Title("Engellenenler")
        val counts = state.counts
        Pair34("Zararlı adres", counts.malware.toString())
        Pair34("Kimlik avı", counts.phishing.toString())
        Pair34("Şifresiz HTTP", counts.http.toString())
        Pair34("Uygulama kuralı", counts.rules.toString())
        Pair34("Toplam", counts.total.toString())
        if (state.usage.isNotEmpty()) {
            Text("Veri kullanımı", color = NetInk34, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
            state.usage.take(8).forEach { Pair34(it.name, "↑ ${bytes(it.upload)} · ↓ ${bytes(it.download)}") }
        }
        if (state.events.isEmpty()) Line("Henüz engellenen bağlantı yok.")
        state.events.take(30).forEach { event ->
            Column(modifier = Modifier.padding(top = 6.dp)) {
                Text("${event.kind.label} · ${event.domain.ifBlank { event.app }}", color = NetInk34, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Line("${event.app} · ${event.message}" + if (event.count > 1) " · ${event.count} kez" else "")
                val listed = if (event.listed.isNotBlank() && event.listed != event.domain) " (${event.listed})" else ""
                if (event.source.isNotBlank()) Line("Kaynak: ${event.source}$listed")
                Line("${time(event.first)} – ${time(event.time)}")
                if (event.threat && event.domain.isNotBlank() && event.domain !in state.exceptions) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf(15 to "15 dk izin ver", 60 to "1 saat izin ver", 0 to "Her zaman izin ver").forEach { (minutes, label) ->
                            TextButton(onClick = { controller.exception(event.domain, true, minutes) }) { Text(label, color = NetBlue34, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        if (state.allowances.isNotEmpty()) {
            Text("İzin verilen adresler", color = NetInk34, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
            state.allowances.forEach { allowance ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Line(allowance.domain + if (allowance.until > 0) " · ${time(allowance.until)} kadar" else "", NetInk34)
                    TextButton(onClick = { controller.exception(allowance.domain, false) }) { Text("Kaldır", color = NetAmber34, fontSize = 12.sp) }
                }
            }
        }
        if (state.events.isNotEmpty()) TextButton(onClick = controller::clearEvents) { Text("Olayları temizle", color = NetAmber34) }
    }
}

@Composable
private fun ListsCard(state: NetworkUiV34, onUpdate: () -> Unit) {
    NetCard {
        Title("Adres listeleri")
        state.lists.forEach { list ->
            Pair34(list.name, if (list.loading) "İndiriliyor…" else "${list.count} adres · ${time(list.updated)}")
            if (list.error.isNotEmpty()) Line(list.error, NetAmber34)
        }
        if (state.updating && state.downloading.isNotEmpty()) {
            Line("İndirilen: ${bytes(state.downloadBytes)}" + if (state.downloadTotal > 0) " / ${bytes(state.downloadTotal)}" else "")
        }
        if (state.updateError.isNotEmpty()) Line(state.updateError, NetAmber34)
        OutlinedButton(onClick = onUpdate, enabled = !state.updating) { Text("Listeleri güncelle", color = NetBlue34) }
    }
}

@Composable
private fun WifiCard(state: NetworkUiV34, controller: NetworkControllerV34, onAskLocation: () -> Unit) {
    val wifi = state.wifi
    NetCard {
        Title("Bağlı ağ")
        Pair34("Bağlantı", wifi.transport.name)
        if (wifi.name.isNotEmpty()) Pair34("Ağ adı", wifi.name)
        Pair34("İnternet", if (wifi.internet) "Doğrulandı" else "Doğrulanamadı")
        if (wifi.portal) Line("Bu ağ giriş ekranı istiyor.", NetAmber34)
        wifi.details.forEach { (label, value) -> Pair34(label, value) }
        if (wifi.changed) {
            Line(wifi.changeMessage, NetAmber34)
            wifi.changes.forEach { Line(it, NetAmber34) }
        }
        if (!state.locationGranted) {
            Line("Ağ adını görmek için konum izni gerekir.")
            TextButton(onClick = onAskLocation) { Text("İzin ver", color = NetBlue34) }
        }
        if (wifi.identity.isNotEmpty()) ToggleRow("Bu ağa güven (ayar değişince uyar)", wifi.trusted) { controller.trustCurrent(it) }
    }
}

@Composable
private fun SettingsCard(state: NetworkUiV34, controller: NetworkControllerV34) {
    NetCard {
        Title("Ayarlar")
        ToggleRow("Şifresiz HTTP bağlantılarını engelle", state.blockPlainHttp) { controller.setPlainHttpBlocked(it) }
        ToggleRow("Uygulaması belirlenemeyen bağlantıları engelle", state.blockUnknown) { controller.setUnknownBlocked(it) }
        if (!state.notificationsGranted) Line("Bildirim izni kapalı; ağ değişikliği uyarıları gösterilemez.")
        Text("Geçmiş saklama süresi", color = NetInk34, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(1, 7, 30).forEach { days ->
                val selected = state.retentionDays == days
                OutlinedButton(
                    onClick = { controller.setRetention(days) },
                    border = BorderStroke(1.dp, if (selected) NetBlue34 else NetLine34),
                ) { Text("$days gün", color = if (selected) NetBlue34 else NetMuted34, fontSize = 12.sp) }
            }
        }
    }
}
