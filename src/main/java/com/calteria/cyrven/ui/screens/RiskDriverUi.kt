package com.calteria.cyrven.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Row model for one risk driver, with its severity kept as text.
 */
internal data class RiskDriverUi(
    val title: String,
    val description: String,
    val severity: String,
    val color: Color
)
