package com.calteria.cyrven.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.calteria.cyrven.ui.screens.AppsViewModel
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

internal const val RISKY = "com.example.smsspy"

/** Installs a clean notes app, a calculator and an SMS app with risky granted permissions. */
internal fun installTestApps(context: Context): List<PackageInfo> = listOf(
    install(context, "com.example.notes", "Notes"),
    install(context, "com.example.calc", "Calculator"),
    install(context, RISKY, "Sms Spy", "android.permission.READ_SMS", "android.permission.SEND_SMS",
        "android.permission.RECEIVE_SMS", "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.SYSTEM_ALERT_WINDOW"),
)

private fun install(context: Context, pkg: String, label: String, vararg permissions: String): PackageInfo {
    val apk = File(context.filesDir, "$pkg.apk").apply { writeBytes("apk $pkg".toByteArray()) }
    val signing = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(pkg.toByteArray()))) }
    val info = PackageInfo().apply {
        packageName = pkg
        requestedPermissions = arrayOf(*permissions)
        requestedPermissionsFlags = IntArray(permissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        signingInfo = signing
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path }
    }
    shadowOf(context.packageManager).installPackage(info)
    return info
}

/**
 * The inventory step of AppsViewModel.loadApps without its policy filter: the blanked partition
 * literals in AntivixDevicePolicyV39 make every APK path a system path, so loadFastInventory keeps
 * no package. Placeholders from the view model, then its own scan of each package.
 */
internal suspend fun AppsViewModel.scanWithoutPolicyFilter(packages: List<PackageInfo>, publishToUi: Boolean) {
    if (publishToUi) {
        _uiState.value = _uiState.value.copy(
            apps = packages.map { buildPendingAppInfo(it.applicationInfo!!, it) }.sortedBy { it.label },
            isIncrementalScanning = true,
        )
    }
    scanPendingPackages(packages, publishToUi)
}
