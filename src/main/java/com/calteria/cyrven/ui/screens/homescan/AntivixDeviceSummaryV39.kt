/*
 * Turns a saved home-scan result into what the user sees: a verdict, a summary of what was
 * checked, a runtime error notice and a button that loads findings not held in the result.
 * homeVerdictV39 reduces counts and flags to a tone, title and caption. The scope card reads the
 * coverage fields and the device checks. The more-findings button reads stored findings from
 * DeviceStoreV39 on an IO thread and hands a merged copy of the result to
 * DeviceRuntimeV39.expandFindings. Per-result UI flags are keyed on scanIdV39, so they reset when
 * another scan is shown.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteria.cyrven.security.homescan.DeviceRuntimeV39
import com.calteria.cyrven.security.homescan.DeviceStoreV39
import com.calteria.cyrven.security.homescan.HomeDeepScanResult
import com.calteria.cyrven.security.homescan.HomeFindingKind
import com.calteria.cyrven.security.homescan.HomeScanFinding
import com.calteria.cyrven.security.homescan.HomeScanModeV44
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Branch order sets the priority, and the first match wins. A result with needsRescanV46 true and
 * maliciousCount 3 shows the "previous result" notice, not DANGER. Incomplete coverage outranks an
 * empty item list and settings advice. CLEAR is reached only when no branch matches and the mode
 * is not QUICK, so a quick scan never reports CLEAR.
 */
internal fun homeVerdictV39(r: HomeDeepScanResult): HomeVerdictV32 = when {
    r.needsRescanV46 -> HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "Önceki tarama sonucu",
        caption = "Kaydedilen sonuç korundu. Güncel güvenlik durumunu görmek için yeniden tara.",
    )
    r.maliciousCount > 0 -> HomeVerdictV32(
        tone = HomeToneV32.DANGER,
        title = "ZARARLI BULUNDU",
        caption = "${r.maliciousCount} zararlı öğe bulundu. Kanıtını inceleyip kaldırabilirsin.",
    )
    // Reached only when maliciousCount is 0, so the danger and caution tones never combine.
    r.suspiciousCount > 0 -> HomeVerdictV32(
        tone = HomeToneV32.CAUTION,
        title = "Şüpheli bulgu var",
        caption = "${r.suspiciousCount} öğenin bulgularını kontrol et.",
    )
    // Quick-mode captions claim only "no known threat match", because that mode does not inspect
    // files or code; the same split repeats in the later branches.
    r.coverageV39.incomplete -> HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "Bazı kontroller eksik",
        caption = if (r.scanModeV44 == HomeScanModeV44.QUICK) {
            "Kontrol edilen kayıtlarda bilinen tehdit eşleşmesi yok. Bazı uygulamalar veya cihaz ayarları doğrulanamadı."
        } else {
            "İncelenen alanlarda zararlı bulunmadı. Eksik kontrolleri aşağıda görebilirsin."
        },
    )
    r.totalItems == 0 -> HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "İncelenecek öğe bulunamadı",
        caption = "Seçilen kapsamda kullanıcı uygulaması veya desteklenen dosya bulunamadı.",
    )
    // The settings advice comes before warningCount, so a result with both shows only the settings
    // caption.
    r.checksV39.any { it.needsAttention } -> HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "Ayarlarını kontrol et",
        caption = if (r.scanModeV44 == HomeScanModeV44.QUICK) {
            "Bilinen tehdit eşleşmesi yok. Bazı cihaz ayarları korumanı güçlendirebilir."
        } else {
            "Zararlı bulunmadı. Bazı cihaz ayarları korumanı güçlendirebilir."
        },
    )
    r.warningCount > 0 -> HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "Bulguları gözden geçir",
        caption = if (r.scanModeV44 == HomeScanModeV44.QUICK) {
            "Bilinen tehdit eşleşmesi yok. Önceki gözlemlerden dikkat gerektiren kayıtlar var."
        } else {
            "Zararlı bulunmadı. Önceki gözlemlerden dikkat gerektiren kayıtlar var."
        },
    )
    else -> if (r.scanModeV44 == HomeScanModeV44.QUICK) HomeVerdictV32(
        tone = HomeToneV32.NOTICE,
        title = "Bilinen tehdit eşleşmesi yok",
        caption = "Kontrol edilen uygulamalarda bilinen tehdit izi bulunmadı. Ayrıntılı kod ve dosya incelemesi için Derin taramayı seçebilirsin.",
    ) else HomeVerdictV32(
        tone = HomeToneV32.CLEAR,
        title = "Tehdit bulunmadı",
        caption = "İncelenen uygulama ve dosyalarda zararlı veya şüpheli bulgu yok.",
    )
}

@Composable
internal fun AntivixDeviceReadyNoticeV39() {
    val state by DeviceRuntimeV39.state.collectAsState()
    // Emits nothing while state has no errorMessage. Because it collects DeviceRuntimeV39.state,
    // the card appears or disappears as the runtime publishes errors.
    val message = state.errorMessage ?: return
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color(0xFF12233A)) {
        Text(message, modifier = Modifier.padding(16.dp), color = Color(0xFFBCD6F5), fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
internal fun AntivixDeviceScopeV39(result: HomeDeepScanResult) {
    // rememberSaveable keeps the expanded flag across configuration changes. The scanIdV39 key
    // collapses the card again whenever a different scan result is passed in.
    var expanded by rememberSaveable(result.scanIdV39) { mutableStateOf(false) }
    val context = LocalContext.current
    // Supplies the granted flag and the requestAccess callback used by the file-permission prompt
    // below.
    val storage = rememberAntivixHomeStorageAccessV31()
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = Color(0xFF101B2C), border = BorderStroke(1.dp, Color(0xFF263B54))) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("Kontrol özeti", color = Color(0xFFE8F1FC), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(result.scanModeV44.title, color = Color(0xFF9DC7FF), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (result.needsRescanV46) {
                Text(
                    "Bu sonuç önceki taramaya ait. Güncel durum için yeniden tarama gerekli.",
                    color = Color(0xFFEAC580),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            if (result.scanModeV44 == HomeScanModeV44.QUICK) {
                Text("Yüklü kullanıcı uygulamalarının bilinen tehdit izleri ve cihaz ayarları kontrol edildi. Dosyalar ve ayrıntılı kod analizi bu taramaya dahil değil.", color = Color(0xFF9DB0C8), fontSize = 13.sp, lineHeight = 20.sp)
            }
            if (result.scanModeV44 == HomeScanModeV44.DEEP) {
                Text("Kod göstergeleri ve sınırlı çağrı ilişkileri incelenir. Süre veya işlem sınırını aşan öğeler sınırlı incelendi olarak raporlanır.", color = Color(0xFF9DB0C8), fontSize = 13.sp, lineHeight = 20.sp)
            }
            Text("Sistem dosyaları kapsam dışında.", color = Color(0xFF9DB0C8), fontSize = 13.sp)
            val coverage = result.coverageV39
            // A non-empty stop reason is shown verbatim in the caution colour; an empty string
            // hides it.
            if (coverage.stopReasonV45.isNotEmpty()) {
                Text(coverage.stopReasonV45, color = Color(0xFFEAC580), fontSize = 13.sp, lineHeight = 20.sp)
            }
            if (coverage.pendingItemsV45 > 0) {
                Text("${coverage.pendingItemsV45} öğe henüz incelenmedi.", color = Color(0xFFEAC580), fontSize = 13.sp)
            }
            if (!coverage.inventoryCompleteV45) {
                Text("Öğe listesi tamamlanamadı; toplam kapsam henüz bilinmiyor.", color = Color(0xFFEAC580), fontSize = 13.sp)
            }
            if (coverage.partialItems > 0) {
                Text("${coverage.partialItems} öğe sınırlı incelendi.", color = Color(0xFFEAC580), fontSize = 13.sp)
            }
            // Shown only when files were requested but storage was unavailable during that scan.
            // If permission has been granted since then, the stored result still lacks files, so
            // the text asks for a rescan instead of offering the button.
            if (coverage.fileScanRequestedV44 && !coverage.storageAvailable) {
                Text(
                    if (storage.granted) "Dosya erişimi açıldı. Dosyaları da kontrol etmek için yeniden tara." else "Dosyalar için erişim izni gerekli. Uygulamalar kontrol edildi.",
                    color = Color(0xFFEAC580),
                    fontSize = 13.sp,
                )
                if (!storage.granted) {
                    TextButton(onClick = storage.requestAccess) { Text("Dosya iznini yönet", color = Color(0xFFB9C8FF)) }
                }
            }
            // A timestamp of 0 or less is treated as unknown and the line is hidden. The pattern
            // gives the day, the full Turkish month name and 24-hour time.
            if (result.generatedAtV39 > 0) {
                val date = SimpleDateFormat("d MMMM, HH:mm", Locale("tr", "TR")).format(Date(result.generatedAtV39))
                Text("Son tarama: $date", color = Color(0xFF9DB0C8), fontSize = 12.sp)
            }
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Daha az göster" else "Kapsam ve cihaz ayarları", color = Color(0xFF9DC7FF))
            }
            AnimatedVisibility(expanded) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (coverage.systemAppsExcluded > 0) Text("${coverage.systemAppsExcluded} değişmemiş sistem uygulaması atlandı.", color = Color(0xFF9DB0C8), fontSize = 13.sp)
                    if (coverage.filesOutsideScope > 0) Text("${coverage.filesOutsideScope} dosya bu inceleme türünün dışında.", color = Color(0xFF9DB0C8), fontSize = 13.sp)
                    if (coverage.inaccessibleDirectories > 0) Text("${coverage.inaccessibleDirectories} klasöre erişilemedi.", color = Color(0xFFEAC580), fontSize = 13.sp)
                    if (!coverage.packageVisibilityDeclared) Text("Android bazı uygulamaları göstermiyor.", color = Color(0xFFEAC580), fontSize = 13.sp)
                    if (!coverage.deviceChecksComplete) Text("Bazı cihaz ayarları doğrulanamadı.", color = Color(0xFFEAC580), fontSize = 13.sp)
                    result.checksV39.forEach { check ->
                        Text(check.title, color = Color(0xFFE8F1FC), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(check.description, color = if (check.needsAttention) Color(0xFFEAC580) else Color(0xFF9DB0C8), fontSize = 13.sp, lineHeight = 19.sp)
                        // The button appears only for checks that need attention and carry a
                        // non-empty action. runCatching swallows failures such as no activity
                        // handling the action. NEW_TASK is added because the context is not
                        // required to be an Activity.
                        if (check.needsAttention && check.settingsAction.isNotEmpty()) {
                            TextButton(onClick = { runCatching { context.startActivity(Intent(check.settingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) {
                                Text("Ayar ekranını aç", color = Color(0xFFB9C8FF))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AntivixDeviceMoreFindingsV39(result: HomeDeepScanResult) {
    // The hidden count compares malicious plus suspicious totals with non-warning findings in the
    // result. For example, 5 malicious and 2 suspicious give 7; with 4 such findings held, the
    // label reads "Diğer 3 bulguyu göster". The button is skipped when nothing is hidden or there
    // is no scan id to match.
    val count = result.maliciousCount + result.suspiciousCount
    val shown = result.findings.count { it.kind != HomeFindingKind.WARNING }
    if (count <= shown || result.scanIdV39.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading is plain remember, so it is not restored after recreation, while unavailable is
    // saveable. Both reset for a new scan id.
    var loading by remember(result.scanIdV39) { mutableStateOf(false) }
    var unavailable by rememberSaveable(result.scanIdV39) { mutableStateOf(false) }
    TextButton(onClick = {
        loading = true
        scope.launch {
            // The store is read off the main thread. Any exception, including from opening the
            // store, becomes an empty list and so the "rescan" label.
            val extra = withContext(Dispatchers.IO) {
                runCatching {
                    DeviceStoreV39(context).use { store ->
                        // Stored findings only belong to this result while the checkpoint still points at its scan.
                        val checkpoint = store.get("state", "checkpoint")
                        if (checkpoint?.optString("scanId") == result.scanIdV39) {
                        // Skips ids already in the result plus resolved ids, so recovered entries
                        // add only new findings.
                        val recovered = store.recoveredFindingsV45(
                            result.scanIdV39,
                            128,
                            result.findings.mapTo(mutableSetOf(), HomeScanFinding::id) + result.resolvedIdsV54,
                        )
                        // Fallback when recovery finds nothing: reads stored findings with 128 and
                        // shown as arguments. Resolved ids are filtered here by hand, and a
                        // failure here also yields an empty list.
                        if (recovered.isNotEmpty()) recovered else {
                            runCatching { store.findings(128, shown) }
                                .getOrDefault(emptyList())
                                .filterNot { it.id in result.resolvedIdsV54 }
                        }
                    } else {
                        emptyList()
                    }
                }
                }.getOrDefault(emptyList())
            }
            // An empty read marks the result unavailable, which swaps the label to a rescan hint.
            // The button stays enabled, so the user can try again.
            if (extra.isEmpty()) unavailable = true else {
                // For a stale result, the extra findings get canRemediate cleared, matching the
                // rescan notice shown for that result.
                val checkedExtra = if (result.needsRescanV46) {
                    extra.map { it.copy(canRemediate = false) }
                } else {
                    extra
                }
                // distinctBy keeps the first occurrence, so the result's own findings win over
                // stored copies with the same id.
                val merged = (result.findings + checkedExtra).distinctBy(HomeScanFinding::id)
                DeviceRuntimeV39.expandFindings(result.copy(findings = merged))
            }
            // Runs after both outcomes because store errors are already caught above, so the
            // button is re-enabled either way.
            loading = false
        }
    }, enabled = !loading) {
        Text(
            when {
                loading -> "Bulgular açılıyor…"
                unavailable -> "Diğer bulgular için yeniden tara"
                else -> "Diğer ${count - shown} bulguyu göster"
            },
            color = Color(0xFF9DC7FF),
        )
    }
}
