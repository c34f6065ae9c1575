/*
 * Draws the settings screen as one headline title centred in all the available space.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun SettingsScreen() {
    // Filling the whole size gives the centring room to act; a column that wraps its content would
    // shrink to the text, and centring would have no effect.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "CYRVEN Settings",
            style = MaterialTheme.typography.headlineMedium
        )
    }
}
