/*
 * Holds one shared set of Compose colors for the settings screens as a singleton.
 */
package com.calteria.cyrven.ui.screens.settings

import androidx.compose.ui.graphics.Color

object SettingsPaletteV37 {
    val background = Color(0xFF060B14)
    val panel = Color(0xFF101B2C)
    val line = Color(0xFF293E57)
    val white = Color(0xFFF0F5FD)
    val secondary = Color(0xFFA5B3C9)
    val blue = Color(0xFF9DC7FF)
    val mint = Color(0xFF86DFC1)
    val amber = Color(0xFFF4C078)
}
