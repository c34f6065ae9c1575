/*
 * Lists the two scan modes; ordinal order follows declaration, DEVICE first.
 */
package com.calteria.cyrven.ui.screens.scan

enum class ScanMode {
    DEVICE,
    APK
}
