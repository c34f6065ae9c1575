package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Divider and skeleton tone of the apps list. */
internal val AppsLineV33 = Color(0xFF1C2A42)

/** Accent of the apps list's actions. */
internal val AppsBlueV33 = Color(0xFF6A95FF)

/** Small upper-case heading above the apps list. */
@Composable
internal fun AppsHeaderV33(title: String) {
    Text(
        text = title.uppercase(),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = AppsMuted,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
        style = MaterialTheme.typography.labelSmall
    )
}

/** One skeleton row, shown in place of an app while the list loads. */
@Composable
internal fun AppsPlaceholderV33() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = AppsPanel,
        border = BorderStroke(1.dp, AppsLineV33)
    ) {
        AntivixAppsDesignV33Content.placeholderRow()
    }
}
