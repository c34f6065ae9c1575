package com.calteria.cyrven.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The settings tab: the physical protection entry with its on/off state, and the voice device
 * lock entry.
 */
@Composable
fun AntivixMainSettingsV37(
    enabled: Boolean,
    onOpenPhysicalProtection: () -> Unit,
    onBack: () -> Unit
) = SettingsBackgroundV37 {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp)) {
        SettingsHeaderV37("Ayarlar", onBack)
        SettingsSectionV37("Koruma")
        SettingsArrivalV37(0) { arrival ->
            SettingsCardV37(arrival, onClick = onOpenPhysicalProtection, emphasized = enabled) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    SettingsIconTileV37("shield", if (enabled) SettingsPaletteV37.mint else SettingsPaletteV37.blue)
                    Column(Modifier.weight(1f)) {
                        Text("Fiziksel Koruma", color = SettingsPaletteV37.white, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(3.dp))
                        Text(
                            if (enabled) "Yetkisiz kilit açma denemelerinde koruma ekranı devreye girer."
                            else "Yüz kaydı, ekran kilidi ve izinlerle cihaz erişimini koruyun.",
                            color = SettingsPaletteV37.secondary, fontSize = 12.sp, lineHeight = 17.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        SettingsBadgeV37(if (enabled) "Açık" else "Kapalı", if (enabled) SettingsPaletteV37.mint else SettingsPaletteV37.secondary)
                    }
                    Box(Modifier.size(24.dp), Alignment.Center) { SettingsGlyphV37("arrow", SettingsPaletteV37.secondary, Modifier.size(18.dp)) }
                }
            }
        }
        AntivixDeviceLockEntryV37()
        Spacer(Modifier.height(24.dp))
    }
}
