/*
 * Keeps both scan route strings as compile-time constants sharing the scan/ prefix.
 */
package com.calteria.cyrven.ui.screens.scan

object ScanRoutes {
    const val DEVICE = "scan/device"
    const val APK = "scan/apk"
}
