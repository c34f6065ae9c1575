/*
 * Lists scan stages from IDLE through the file categories to COMPLETED or FAILED.
 */
package com.calteria.cyrven.security.homescan

enum class HomeScanPhase {
    IDLE,
    PREPARING,
    APPLICATIONS,
    FILES,
    APKS,
    DOCUMENTS,
    MEDIA,
    ACTIVITY,
    FINALIZING,
    COMPLETED,
    FAILED
}
