/*
 * Pairs a package fingerprint with the installed-app info recorded for it.
 */
package com.calteria.cyrven.ui.screens

import com.calteria.cyrven.security.scan.AppPackageFingerprint

internal data class CachedQuickResultV47(val fingerprint: AppPackageFingerprint, val app: InstalledAppInfo)
