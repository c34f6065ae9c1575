/*
 * The six icon kinds a navigation entry can show.
 */
package com.calteria.cyrven.ui

internal enum class NavIconType {
    HOME,
    APPS,
    SCAN,
    NETWORK,
    TIMELINE,
    SETTINGS,
}
