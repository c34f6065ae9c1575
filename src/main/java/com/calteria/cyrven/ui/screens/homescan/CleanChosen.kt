/*
 * Removes each chosen finding in list order, then records the ids of resolved outcomes under
 * scanId with one recordResolved call.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import com.calteria.cyrven.security.homescan.AntivixDeviceRemediationV39
import com.calteria.cyrven.security.homescan.FileRemovalV54
import com.calteria.cyrven.security.homescan.HomeScanFinding
import kotlinx.coroutines.coroutineScope

internal suspend fun removeChosenFiles(
    chosen: List<HomeScanFinding>,
    scanId: String,
    context: Context
): Pair<List<Pair<HomeScanFinding, FileRemovalV54>>, Boolean> = coroutineScope {
    val completed = chosen.map { finding ->
        val outcome = runCatching { AntivixDeviceRemediationV39.removeVerifiedV54(context, finding) }
            .getOrDefault(FileRemovalV54.FAILED)
        finding to outcome
    }
    val ids = completed
        .filter { (_, outcome) -> outcome.resolved }
        .map { (finding, _) -> finding.id }
        .toSet()
    // When nothing resolved, recordResolved is skipped and the flag is true; three FAILED outcomes
    // return all three with true.
    if (ids.isEmpty()) completed to true else completed to recordResolved(context, scanId, ids)
}
