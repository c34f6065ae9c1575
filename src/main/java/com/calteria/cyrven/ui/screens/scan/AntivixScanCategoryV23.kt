/*
 * Describes one selectable scan category card, with its click action and drawn artwork.
 */
package com.calteria.cyrven.ui.screens.scan

import androidx.compose.runtime.Composable

data class AntivixScanCategoryV23(
    val id: String,
    val title: String,
    val description: String,
    val actionLabel: String,
    val onClick: () -> Unit,
    val artwork: @Composable () -> Unit,
)
