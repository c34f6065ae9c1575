package com.calteria.cyrven.ui

/**
 * Only selects the icon; the visible label text is held separately in BottomDestinationUi.
 */
private enum class NavIconType {
    HOME,
    APPS,
    SCAN,
    NETWORK,
    TIMELINE,
    SETTINGS,
}
