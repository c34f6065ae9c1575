package com.calteria.cyrven.ui.screens.settings

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockRuntime
import com.calteria.cyrven.security.theftguard.AntivixDeviceLockStore
import com.calteria.cyrven.ui.screens.theftguard.AntivixDeviceLockSettingsActivity

/**
 * Settings entry of the voice device lock: shows its state and opens its settings screen. The
 * state is read again each time the screen resumes, e.g. on return from that screen.
 */
@Composable
fun AntivixDeviceLockEntryV37() {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val store = remember { AntivixDeviceLockStore(context) }
    var resumes by remember { mutableIntStateOf(0) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumes++ }
        owner.lifecycle.addObserver(observer)
        AntivixDeviceLockObserverDisposable(owner, observer)
    }
    val (state, color) = remember(resumes) {
        when {
            AntivixDeviceLockRuntime.running -> "Dinleniyor" to SettingsPaletteV37.mint
            store.enabled() -> "Durdu" to SettingsPaletteV37.amber
            store.hasCode() -> "Kapalı" to SettingsPaletteV37.secondary
            else -> "Kod yok" to SettingsPaletteV37.secondary
        }
    }
    SettingsArrivalV37(1) { arrival ->
        SettingsCardV37(arrival.padding(top = 12.dp), onClick = { context.startActivity(Intent(context, AntivixDeviceLockSettingsActivity::class.java)) }) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                SettingsIconTileV37("voice", color)
                Column(Modifier.weight(1f)) {
                    Text("Cihaz Kilidi", color = SettingsPaletteV37.white, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(3.dp))
                    Text("‘Antivix’ ve kilitleme kodunuzu söyleyerek cihazı kilitleyin.", color = SettingsPaletteV37.secondary, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    SettingsBadgeV37(state, color)
                }
                Box(Modifier.size(24.dp), Alignment.Center) { SettingsGlyphV37("arrow", SettingsPaletteV37.secondary, Modifier.size(18.dp)) }
            }
        }
    }
}
