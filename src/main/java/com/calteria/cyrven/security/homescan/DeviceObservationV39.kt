/*
 * Turns movement-incident records from the controller's current state into home-scan warning
 * findings. It keeps only incidents whose recorded app snapshot still matches an installed
 * package. `findings` indexes the given packages by name, filters incidents through `matches`, and
 * keeps at most 24 of them. Each one becomes an application-targeted warning whose evidence starts
 * with a source line.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.content.pm.PackageInfo
import com.calteria.cyrven.security.behavior.MovementControllerV35
import com.calteria.cyrven.security.behavior.MovementIncidentV35
import com.calteria.cyrven.security.behavior.supportsDeviceObservationV51
import java.io.File

/** Device findings derived from movement observations, keeping source and evidence. */
object DeviceObservationV39 {
    fun findings(context: Context, packages: List<PackageInfo>, now: Long): List<HomeScanFinding> {
        val ui = MovementControllerV35.get(context).state.value
        val byPackage = packages.associateBy { it.packageName }
        // The cap of 24 applies after filtering, in the incident list's order, and the
        // `v39:observation:` id prefix keeps these ids apart from other finding sources.
        return ui.incidents.filter { it.matches(byPackage, now) }.take(24).map { HomeScanFinding("v39:observation:${it.id}", "${it.appName} — Gözlem kaydı",
            it.explanation,
            HomeFindingKind.WARNING,
            HomeFindingTarget.APPLICATION,
            null,
            it.app?.packageName,
            listOf("Kaynak: Antivix hareket gözlemi.") + it.evidence) }
    }

    private fun MovementIncidentV35.matches(by: Map<String, PackageInfo>, now: Long): Boolean {
        val snapshot = app ?: return false
        val package_ = by[snapshot.packageName] ?: return false
        val application = package_.applicationInfo ?: return false
        // An incident is rejected if any of these holds: it has no app snapshot; the package is
        // gone or lacks applicationInfo; the snapshot is not unique; the policy excludes the app
        // by flags or by canonical source path (an empty string if the path cannot be resolved);
        // or the version or identity computed now differs from the snapshot, so an updated or
        // reinstalled app does not inherit old observations.
        if (!snapshot.unique || AntivixDevicePolicyV39.excludeApplication(
                application.flags,
                runCatching { File(application.sourceDir).canonicalPath }.getOrDefault("")
            ) || snapshot.version != DevicePackageIdentityV39.version(package_) ||
            snapshot.identity != DevicePackageIdentityV39.identity(package_)) return false
        // Only observations from the last seven days count.
        return last in (now - 604_800_000L)..now && supportsDeviceObservationV51()
    }
}
