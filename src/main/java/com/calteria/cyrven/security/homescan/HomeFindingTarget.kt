/*
 * Type of object a home scan finding points at: file, app or process.
 */
package com.calteria.cyrven.security.homescan

enum class HomeFindingTarget {
    FILE,
    APPLICATION,
    PROCESS,
}
