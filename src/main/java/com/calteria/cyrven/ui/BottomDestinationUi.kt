/*
 * Pairs a navigation destination with its icon kind and display label.
 */
package com.calteria.cyrven.ui

import com.calteria.cyrven.ui.navigation.CyrvenDestination

internal data class BottomDestinationUi(
    val destination: CyrvenDestination,
    val icon: NavIconType,
    val label: String,
)
