/*
 * Holds fixed composable lambdas for the apps screen: a badge, loading and empty-result
 * placeholders, and card-body versions of the loading and empty states. None takes parameters or
 * reads state, so each draws the same layout every time and the caller only chooses which one to
 * place. The plain versions color text with the Apps* palette values, while the card versions use
 * theme defaults and onSurfaceVariant. The card versions are ColumnScope extensions, so they can
 * only be invoked where a ColumnScope receiver is available.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Static composable content shared by the apps screen. */
object AppsScreenContent {

    /** Badge with a green dot marking local analysis. */
    val localBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 7.dp box filled through background with CircleShape draws the dot, and the Row's
            // 6.dp spacing and CenterVertically keep it beside and centered on the label.
            Box(
                Modifier
                    .size(7.dp)
                    .background(AppsGreen, CircleShape)
            )
            // Explicit fontWeight and letterSpacing take precedence over the same values in
            // labelSmall.
            Text(
                text = "YEREL",
                color = AppsBlue,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.7.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /** Placeholder shown while installed apps are being loaded. */
    val preparingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The wording here repeats nothing in the card versions, so editing it touches only
            // this placeholder.
            Text(
                text = "Uygulamalar hazırlanıyor",
                color = AppsText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "Kurulu uygulamalar ve güvenlik profilleri yükleniyor.",
                color = AppsMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // With no progress value the bar animates indefinitely; clip comes after height so the
            // 50.dp radius, larger than half of 5.dp, rounds the bar's ends fully.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(50.dp)),
                color = AppsBlue,
                trackColor = AppsBlue.copy(alpha = 0.1f)
            )
        }
    }

    /** Message shown when no app matches the current search or filter. */
    val emptyContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // emptyCardContent shows the same two strings, so wording changes must be made in both
            // places.
            Text(
                text = "Uygulama bulunamadı",
                color = AppsText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "Geçerli arama veya filtre ile eşleşen uygulama yok.",
                color = AppsMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /** Card content shown while installed apps are being analysed. */
    val analyzingCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            // No color is passed, so the text takes the content color of whatever surface hosts
            // this lambda.
            Text(
                text = "Kurulu uygulamalar analiz ediliyor...",
                fontWeight = FontWeight.SemiBold
            )
            // Spacing comes from a Spacer here, because the inner Column has no spacedBy
            // arrangement.
            Spacer(Modifier.height(10.dp))
            // Uses default theme colors, unlike the tinted bar in preparingContent.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    /** Card content shown when no app matches the current search or filter. */
    val emptyCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Uygulama bulunamadı",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // A 4.dp gap, slightly tighter than the 5.dp spacing in emptyContent.
            Spacer(Modifier.height(4.dp))
            // onSurfaceVariant ties this hint to the Material color scheme rather than AppsMuted.
            Text(
                text = "Geçerli arama veya filtre ile eşleşen uygulama yok.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
