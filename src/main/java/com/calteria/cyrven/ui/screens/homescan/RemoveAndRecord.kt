/*
 * Confirms pkg is gone and only then records id as resolved under scanId, returning (gone, saved).
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import com.calteria.cyrven.security.homescan.AntivixDeviceRemediationV39

internal suspend fun removeAndRecord(
    context: Context,
    pkg: String,
    scanId: String,
    id: String
): Pair<Boolean, Boolean> {
    val gone = AntivixDeviceRemediationV39.isUninstalledV54(context, pkg)
    // If still installed, nothing is recorded and saved is false.
    return if (!gone) gone to false else gone to recordResolved(context, scanId, setOf(id))
}
