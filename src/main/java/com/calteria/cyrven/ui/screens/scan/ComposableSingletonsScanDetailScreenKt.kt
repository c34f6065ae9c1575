package com.calteria.cyrven.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambda objects for ScanDetailScreen
 */
object ComposableSingletonsScanDetailScreenKt {

    /**
     * Held as a property so each use passes one shared instance instead of allocating a fresh
     * lambda on every recomposition.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /** Back arrow label for the outlined back button. */
    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039", style = MaterialTheme.typography.headlineSmall)
    }

    /** Header panel describing the full device check. */
    internal val fullDeviceCheckHeader: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(DetailBlue.copy(alpha = 0.09f), DetailPanel, DetailPanel2)
                    )
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // Background comes before padding in the chain, so the gradient also fills the 18.dp
            // inset; the three texts sit 11.dp apart through spacedBy.
            Text(
                "FULL DEVICE CHECK",
                color = DetailBlue,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                "Cihaz\u0131n g\u00fcvenlik y\u00fczeyini kontrol ediyoruz",
                color = DetailText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            // No maxLines is set, so this text wraps to as many lines as the width requires.
            Text(
                "Uygulamalar, tehdit sinyalleri, gizlilik kontrolleri ve g\u00fcvenlik checkup sonu\u00e7lar\u0131 burada tek ak\u0131\u015fta toplan\u0131r.",
                color = DetailMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /** Small centered progress spinner. */
    internal val loadingIndicator: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box centers the 22.dp spinner when the slot it fills is larger.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.4.dp
            )
        }
    }

    /** Placeholder shown when no behavior signals were found. */
    internal val noBehaviorSignals: @Composable () -> Unit = {
        Text(
            "Anlaml\u0131 bir behavior sinyali bulunmad\u0131.",
            modifier = Modifier.padding(13.dp),
            color = Color(0xFF66BB6A),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Each no-op slot is a separate instance that behaves exactly like emptyContent.
     */
    internal val emptyContent2: @Composable () -> Unit = {}

    internal val emptyContent3: @Composable () -> Unit = {}

    internal val emptyContent4: @Composable () -> Unit = {}
}
