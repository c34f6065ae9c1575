package com.calteria.cyrven.ui.screens.homescan

import androidx.compose.ui.graphics.Color

/**
 * File-private: no code outside this file can name this type.
 */
private data class ReportSegment(val label: String, val value: Int, val color: Color)
