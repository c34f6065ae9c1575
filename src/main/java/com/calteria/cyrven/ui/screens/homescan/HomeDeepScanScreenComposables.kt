/*
 * Holds stateless pieces of deep-scan screen UI as composable lambda values rather than functions,
 * so callers can pass them straight to slot parameters. The two labels take a RowScope receiver
 * and fit row-based content slots, while the note, description, icon and empty state take no
 * receiver. None of them reads or keeps state, so each can be reused on its own and in any order.
 */
package com.calteria.cyrven.ui.screens.homescan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.ui.screens.scan.AntivixBlueBright

object HomeDeepScanScreenComposables {
    /**
     * The RowScope receiver lets this be passed where a slot expects row content. It uses the
     * bright accent colour and extra-bold weight, while waitLabel keeps default text styling.
     */
    internal val moveToBackgroundLabel: @Composable RowScope.() -> Unit = {
        Text("ARKA PLANA AL", color = AntivixBlueBright, fontWeight = FontWeight.ExtraBold)
    }
    internal val waitLabel: @Composable RowScope.() -> Unit = { Text("BEKLEYECEĞİM") }

    internal val backgroundNote: @Composable (() -> Unit) = {
        Text("Tarama arka planda devam edebilir", fontWeight = FontWeight.Bold)
    }
    internal val backgroundDescription: @Composable (() -> Unit) = {
        Text("Bu tarama cihazındaki erişilebilir güvenlik alanlarını ayrıntılı olarak inceleyebilir. Beklemek yerine Antivix'i arka plana alabilirsin; tarama tamamlandığında bildirim gönderilir.")
    }
    /**
     * The centred Box keeps the glyph centred within whatever size the caller gives the icon slot.
     */
    internal val arrowIcon: @Composable (() -> Unit) = { Box(contentAlignment = Alignment.Center) { Text("→", color = Color.White, fontWeight = FontWeight.ExtraBold) } }
    /**
     * Shows a check badge beside a title and an explanation line.
     */
    internal val emptyState: @Composable (() -> Unit) = {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Because clip comes before background, the fill is painted only inside the 44dp
            // circle rather than as a square.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0x1C49E2A8)),
                contentAlignment = Alignment.Center
            ) { Text("✓", color = AntivixGreen, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge) }
            // Gives the 12dp gap between badge and text, because the Row's Start arrangement adds
            // no spacing of its own.
            Spacer(Modifier.size(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text("ARINDIRILACAK ÖĞE YOK", color = AntivixGreen, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                Text("Bu taramada kullanıcı onayı gerektiren bir temizleme işlemi oluşmadı.", color = AntivixSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
