/*
 * Asks AntivixDeviceRemediationV39.canUninstall whether this finding may be uninstalled, passing
 * the context and finding through unchanged.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import com.calteria.cyrven.security.homescan.AntivixDeviceRemediationV39
import com.calteria.cyrven.security.homescan.HomeScanFinding

internal suspend fun isUninstallAllowed(context: Context, finding: HomeScanFinding): Boolean =
    AntivixDeviceRemediationV39.canUninstall(context, finding)
