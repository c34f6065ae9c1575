/*
 * Reports whether pkg counts as uninstalled by delegating to
 * AntivixDeviceRemediationV39.isUninstalledV54.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import com.calteria.cyrven.security.homescan.AntivixDeviceRemediationV39

internal suspend fun checkAbsent(context: Context, pkg: String): Boolean =
    AntivixDeviceRemediationV39.isUninstalledV54(context, pkg)
