package com.calteria.cyrven.ui.screens.homescan

import androidx.compose.ui.graphics.Color

/**
 * One coloured share of the findings bar on the device scan screen.
 */
internal data class ReportSegment(val label: String, val value: Int, val color: Color)
