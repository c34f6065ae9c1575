package com.calteria.cyrven.ui

import com.calteria.cyrven.ui.navigation.CyrvenDestination

/**
 * Data class equality compares destination, icon and label together.
 */
private data class BottomDestinationUi(
    val destination: CyrvenDestination,
    val icon: NavIconType,
    val label: String,
)
