/*
 * Draws the home screen: a looping idle video (unless the host supplies it), a darkening gradient,
 * a settings button and a security card pinned near the bottom. HomeScreen hydrates
 * DeviceRuntimeV39 from a launched effect. It then collects HomeSecurityStore.snapshot and
 * DeviceRuntimeV39.state as Compose state, so every emission of either recomposes the card. The
 * snapshot's scanned flag chooses between the not-scanned card and the scanned card. Both cards
 * are assembled from HudShell, HudHeader and HudAction, and their colours and labels come from the
 * private palette and the two status mappers at the end.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.R
import com.calteria.cyrven.security.home.HomeSecuritySnapshot
import com.calteria.cyrven.security.home.HomeSecurityStatus
import com.calteria.cyrven.security.home.HomeSecurityStore
import com.calteria.cyrven.security.homescan.DeviceRuntimeV39
import com.calteria.cyrven.security.homescan.HomeScanModeV44
import com.calteria.cyrven.ui.animations.CyrvenVideoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Navigation is left entirely to the three callbacks. When videoHostedV54 is true no video player
 * is added here, so whatever lies behind this Box shows through instead.
 */
@Composable
fun HomeScreen(
    onOpenScan: () -> Unit,
    onOpenSanitize: () -> Unit,
    onOpenSettings: () -> Unit,
    videoHostedV54: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on the application context, so the hydrate call runs when the screen enters
    // composition and again only if that key changes, not on every recomposition.
    LaunchedEffect(context.applicationContext) {
        DeviceRuntimeV39.hydrate(context)
    }
    // The by delegation reads each flow's current value, so a new snapshot or runtime state
    // recomposes everything below that reads it.
    val snapshot by HomeSecurityStore.snapshot.collectAsState()
    val runtime by DeviceRuntimeV39.state.collectAsState()

    // Children are drawn in declaration order: video, gradient, settings button, then the card
    // column, so each later one sits on top of the earlier ones.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (!videoHostedV54) {
            CyrvenVideoPlayer(
                resourceId = R.raw.cyrven_idle,
                loop = true,
                modifier = Modifier.fillMaxSize(),
                placeholderResourceId = R.drawable.cyrven_home_poster_v53
            )
        }

        HomeAtmosphere()

        // Aligned to the top-end corner and pushed below the status bar inset, so it stays
        // tappable under a translucent status bar.
        IconButton(
            onClick = onOpenSettings,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 10.dp, end = 12.dp)
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0x80101C2A))
        ) {
            Icon(
                imageVector = Icons.Rounded.Settings,
                contentDescription = "Ayarlar",
                tint = HudText
            )
        }

        // The column fills the screen, but Arrangement.Bottom stacks the card at the bottom,
        // lifted 80dp above the navigation bar inset plus the 14dp spacer.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 80.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (snapshot.scanned) {
                // On rescan, a running scan leaves the mode untouched and only opens the scan
                // screen. Otherwise the mode recorded in the current snapshot is chosen first,
                // then the scan screen opens.
                ScannedSecurityHud(
                    snapshot = snapshot,
                    isRunning = runtime.isRunning,
                    onRescan = {
                        if (!runtime.isRunning) DeviceRuntimeV39.chooseMode(snapshot.scanModeV44)
                        onOpenScan()
                    },
                    onOpenSanitize = onOpenSanitize
                )
            } else {
                NotScannedSecurityHud(
                    onOpenScan = onOpenScan,
                    isRestoring = snapshot.isRestoringV46,
                    restoreFailed = snapshot.restoreErrorV46,
                    isRunning = runtime.isRunning
                )
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}

/**
 * Keeps the top 58% of the height fully transparent, then raises the alpha at 76%, 88% and 100%,
 * darkening only the bottom area where the card sits.
 */
@Composable
private fun HomeAtmosphere() {
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    .58f to Color.Transparent,
                    .76f to Color(0x07030912),
                    .88f to Color(0x26030912),
                    1f to Color(0x72030912)
                )
            )
    )
}

/**
 * State priority is isRunning, then isRestoring, then restoreFailed, then no scan, in both the
 * header and the body text. For example, running and restoring both true shows "TARANIYOR" and
 * "TARAMA DEVAM EDİYOR".
 */
@Composable
private fun NotScannedSecurityHud(
    onOpenScan: () -> Unit,
    isRestoring: Boolean = false,
    restoreFailed: Boolean = false,
    isRunning: Boolean = false
) {
    HudShell(height = 82.dp, accent = HudBlue) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            HudHeader(accent = HudBlue, status = if (isRunning) "TARANIYOR" else if (isRestoring) "YÜKLENİYOR" else if (restoreFailed) "KAYIT AÇILAMADI" else "TARAMA YOK")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = when {
                        isRunning -> "TARAMA DEVAM EDİYOR"
                        isRestoring -> "SONUÇLAR YÜKLENİYOR"
                        restoreFailed -> "SONUÇ YÜKLENEMEDİ"
                        else -> "HENÜZ TARAMA YAPILMADI"
                    },
                    color = HudText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The action is hidden only while restoring with no scan running. A running scan
                // shows "AÇ" to reopen it. restoreFailed alone, or no flags at all, shows "TARA";
                // every visible variant calls onOpenScan.
                if (!isRestoring || isRunning) HudAction(text = if (isRunning) "AÇ" else "TARA", color = HudBlue, onClick = onOpenScan)
            }
        }
    }
}

/**
 * Taller than the not-scanned card because it holds a header, a score row with the last-scan time,
 * and a row of two actions.
 */
@Composable
private fun ScannedSecurityHud(
    snapshot: HomeSecuritySnapshot,
    isRunning: Boolean,
    onRescan: () -> Unit,
    onOpenSanitize: () -> Unit
) {
    val accent = securityAccent(snapshot.status)
    HudShell(height = 116.dp, accent = accent) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header priority: a running scan, then needsRescanV46 ("ÖNCEKİ SONUÇ"), then a
            // QUICK-mode SECURE result, labelled "HIZLI KONTROL" instead of "GÜVENLİ". Anything
            // else uses securityStatusLabel. For example, QUICK with SUSPICIOUS falls through to
            // "ŞÜPHELİ".
            HudHeader(accent = accent, status = if (isRunning) "TARANIYOR" else if (snapshot.needsRescanV46) "ÖNCEKİ SONUÇ" else if (snapshot.scanModeV44 == HomeScanModeV44.QUICK && snapshot.status == HomeSecurityStatus.SECURE) "HIZLI KONTROL" else securityStatusLabel(snapshot.status))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = snapshot.score.toString(),
                        color = HudText,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = "/100",
                        color = HudMuted,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                // generatedAtV46 is treated as epoch milliseconds for Date, and zero or negative
                // hides the line. It is formatted as day, short month and 24-hour time in the
                // Turkish locale, with a new formatter built on each recomposition.
                if (snapshot.generatedAtV46 > 0L) {
                    Text(
                        text = "Son tarama\n" + SimpleDateFormat("d MMM, HH:mm", Locale("tr", "TR")).format(Date(snapshot.generatedAtV46)),
                        color = HudMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the label changes while a scan runs; both labels call onRescan, which
                // decides whether to choose a mode.
                HudAction(if (isRunning) "TARAMAYI AÇ" else "YENİDEN TARA", accent, onRescan)
                HudAction("ARINDIR", accent, onOpenSanitize)
            }
        }
    }
}

/**
 * Makes the card 72% of the available width at the given height. The shadow comes before clip with
 * clip = false so it falls outside the rounded shape instead of being cut by it; moving clip
 * earlier would hide the shadow.
 */
@Composable
private fun HudShell(height: Dp, accent: Color, content: @Composable () -> Unit) {
    val shape = HudShape
    Box(
        Modifier
            .fillMaxWidth(.72f)
            .height(height)
            .shadow(12.dp, shape, clip = false)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(HudSurfaceTop, HudSurfaceBottom))),
        contentAlignment = Alignment.Center
    ) {
        // Faint accent tint over the surface, inset by a 1dp edge
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    Modifier.background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                accent.copy(alpha = .025f)
                            )
                        )
                    )
                )
                .padding(1.dp)
        ) {
            // After the 1dp inset, content is clipped to the same rounded shape again so children
            // cannot paint past the corners of the tinted layer.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(Color.Transparent)
            ) {
                content()
            }
        }
    }
}

/**
 * A small accent dot and the fixed muted title sit on the left, with the status word in the accent
 * colour pushed to the right by SpaceBetween.
 */
@Composable
private fun HudHeader(accent: Color, status: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(accent))
            Spacer(Modifier.width(7.dp))
            Text(
                text = "GÜVENLİLİK DURUMU",
                color = HudMuted,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            text = status,
            color = accent,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * clip comes before clickable so the press ripple stays inside the 8dp corners. Padding comes
 * after clickable, so the padded area is part of the touch target.
 */
@Composable
private fun HudAction(text: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        Spacer(Modifier.width(4.dp))
        // The arrow uses a slightly faded copy of the same colour, so it reads as secondary to the
        // label.
        Text(
            text = "→",
            color = color.copy(alpha = .84f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * The palette is shared by every card. The surface pair is only partly opaque, so the video stays
 * faintly visible through the card.
 */
private val HudText = Color(0xFFF5F8FF)
private val HudMuted = Color(0xA8C4D3E2)
private val HudSurfaceTop = Color(0xB2091524)
private val HudSurfaceBottom = Color(0xD1050D18)
private val HudBlue = Color(0xFF6597FF)
private val HudGreen = Color(0xFF49E2A8)
private val HudAmber = Color(0xFFFFC857)
private val HudRed = Color(0xFFFF526B)
private val HudShape = RoundedCornerShape(20.dp)

/**
 * INCOMPLETE and SUSPICIOUS share amber. Because this when expression has no else branch, it
 * compiles only while it covers every status, so a new status must be mapped here.
 */
private fun securityAccent(status: HomeSecurityStatus): Color = when (status) {
    HomeSecurityStatus.NOT_SCANNED -> HudBlue
    HomeSecurityStatus.SECURE -> HudGreen
    HomeSecurityStatus.INCOMPLETE -> HudAmber
    HomeSecurityStatus.SUSPICIOUS -> HudAmber
    HomeSecurityStatus.MALICIOUS -> HudRed
}

/**
 * The NOT_SCANNED label matches the fallback header text of the not-scanned card. It is reached
 * only through ScannedSecurityHud when no earlier header case applies.
 */
private fun securityStatusLabel(status: HomeSecurityStatus): String = when (status) {
    HomeSecurityStatus.NOT_SCANNED -> "TARAMA YOK"
    HomeSecurityStatus.SECURE -> "GÜVENLİ"
    HomeSecurityStatus.INCOMPLETE -> "KISMİ SONUÇ"
    HomeSecurityStatus.SUSPICIOUS -> "ŞÜPHELİ"
    HomeSecurityStatus.MALICIOUS -> "ZARARLI"
}
