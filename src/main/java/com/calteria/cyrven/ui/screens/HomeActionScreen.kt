/*
 * Routes a home action mode to its screen and passes the back callback through unchanged.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.runtime.Composable
import com.calteria.cyrven.ui.screens.homescan.HomeDeepScanScreen
import com.calteria.cyrven.ui.screens.homescan.HomeRemediationScreen

@Composable
fun HomeActionScreen(mode: HomeActionMode, onBack: () -> Unit) {
    // Both screens get the same onBack, so leaving either one goes back through the caller's
    // handler.
    when (mode) {
        HomeActionMode.SCAN -> HomeDeepScanScreen(onBack = onBack)
        HomeActionMode.SANITIZE -> HomeRemediationScreen(onBack = onBack)
    }
}
