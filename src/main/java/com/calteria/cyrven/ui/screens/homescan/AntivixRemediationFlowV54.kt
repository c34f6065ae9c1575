/*
 * Drives cleanup of the latest deep-scan report: findings that can be remediated and are not yet
 * resolved are split into file findings and application findings, files are deleted in one
 * background pass, and applications are sent one at a time to the Android uninstall screen. State
 * shared between these steps lives in Compose state holders: a working flag, a user message and
 * three saveable pending values that carry the finding, package and scan id across the uninstall
 * activity. Removal is gated by storage access, a confirmation dialog, the DeviceRuntimeV39
 * running state, and a scan id from the report; resolved ids are written back through
 * recordResolved.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.calteria.cyrven.security.homescan.DeviceRuntimeV39
import com.calteria.cyrven.security.homescan.FileRemovalV54
import com.calteria.cyrven.security.homescan.HomeDeepScanStore
import com.calteria.cyrven.security.homescan.HomeFindingTarget
import com.calteria.cyrven.security.homescan.HomeScanFinding
import com.calteria.cyrven.security.homescan.resolveVerifiedV54
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AntivixRemediationFlowV54(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a deep scan has produced a report; every list below is then empty and cleaning
    // returns early.
    val report = HomeDeepScanStore.result.collectAsState().value
    val runtime = DeviceRuntimeV39.state.collectAsState()

    val confirmRemoval = remember { mutableStateOf(false) }
    val cleaning = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // These three are saveable so the uninstall result callback can still read them if the
    // activity is recreated while the system uninstall screen is in front.
    val pendingFindingId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingPackage = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingScanId = rememberSaveable { mutableStateOf<String?>(null) }

    val resolved = report?.resolvedIdsV54 ?: emptySet()
    val remaining = report?.findings.orEmpty()
        .filter { it.canRemediate && it.id !in resolved }
    val files = remaining.filter { it.target == HomeFindingTarget.FILE && !it.path.isNullOrBlank() }
    val applications = remaining.filter { it.target == HomeFindingTarget.APPLICATION && !it.packageName.isNullOrBlank() }
    // A non-null pending package counts as busy even after the working flag is cleared, so nothing
    // new starts until the uninstall result has been handled.
    val active = cleaning.value || pendingPackage.value != null || runtime.value.isRunning

    val settings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The returned result is not inspected; access is re-checked directly, and the user must
        // start the cleanup again by hand.
        message.value = if (hasWriteAccess(context)) {
            "Dosya erişimi açıldı. Arındırmayı yeniden başlatabilirsin."
        } else {
            "Dosya silme izni verilmedi. Dosyalar silinmedi."
        }
    }

    val legacy = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        message.value = if (hasWriteAccess(context)) {
            "Dosya erişimi açıldı. Arındırmayı yeniden başlatabilirsin."
        } else {
            "Dosya silme izni verilmedi. Dosyalar silinmedi."
        }
    }

    val uninstall = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; all three pending values must be present, otherwise the
        // callback does nothing and the pending values are left as they are.
        val packageName = pendingPackage.value
        val findingId = pendingFindingId.value
        val scanId = pendingScanId.value
        if (packageName != null && findingId != null && scanId != null) {
            cleaning.value = true
            scope.launch {
                runUninstall(
                    context = context,
                    pkg = packageName,
                    scanId = scanId,
                    id = findingId,
                    message = message,
                    pendingId = pendingFindingId,
                    pendingPackage = pendingPackage,
                    pendingScan = pendingScanId,
                    working = cleaning
                )
            }
        }
    }

    fun openUninstall(finding: HomeScanFinding, scanId: String) {
        // The working flag is not checked here, which lets clean call this right after its own
        // work resets that flag.
        if (pendingPackage.value != null || runtime.value.isRunning) return
        val packageName = finding.packageName ?: return
        cleaning.value = true
        scope.launch {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which is turned into false here.
                val exists = withContext(Dispatchers.IO) {
                    try {
                        context.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }
                // An application that is already gone only needs its finding marked as resolved.
                if (!exists) {
                    val recorded = recordResolved(context, scanId, setOf(finding.id))
                    message.value = if (recorded) {
                        "Uygulama zaten kaldırılmış. Sonuç güncellendi."
                    } else {
                        "Uygulama yok; sonuç kaydı güncellenemedi. Yeniden tara."
                    }
                    return@launch
                }
                val current = withContext(Dispatchers.IO) {
                    isUninstallAllowed(context, finding)
                }
                // The runtime is read again here because it may have started while the checks
                // above were suspended.
                if (!current || DeviceRuntimeV39.active()) {
                    message.value = "Uygulama değişmiş veya doğrulanamadı. Önce yeniden tara."
                    return@launch
                }
                // The pending values are stored before the launch, because the result callback
                // reads them to know what was being uninstalled.
                pendingFindingId.value = finding.id
                pendingPackage.value = packageName
                pendingScanId.value = scanId
                val intent = Intent(Intent.ACTION_DELETE).apply {
                    data = Uri.parse("package:$packageName")
                }
                uninstall.launch(intent)
            } catch (e: Exception) {
                // Clearing the pending values on failure keeps the screen from staying busy
                // forever waiting for a result that will never come.
                pendingFindingId.value = null
                pendingPackage.value = null
                pendingScanId.value = null
                message.value = "Kaldırma ekranı açılamadı; uygulama kaldırılmadı."
            } finally {
                // This also runs after a successful launch; from then on the pending package, not
                // this flag, keeps the screen busy.
                cleaning.value = false
            }
        }
    }

    // activeOperation is the busy state captured when the dialog was composed, so a second tap
    // while work is running is ignored.
    fun clean(activeOperation: Boolean) {
        if (activeOperation) return
        // A copy of the file list is taken so later recomposition does not change what this run
        // deletes.
        val today = files.toList()
        // Only the first application is handled per run; the rest are reached later through
        // onOpenNextApplication.
        val nextApp = applications.firstOrNull()
        val scanId = report?.scanIdV39 ?: return

        // Files are blocked as a group: without write access nothing is deleted, a permission
        // request is started, and the user has to confirm again afterward.
        if (today.isNotEmpty() && !hasWriteAccess(context)) {
            message.value = "Dosyaları silmek için depolama erişimi gerekli. İzni açtıktan sonra arındırmayı yeniden başlat."
            requestWriteAccess(context, legacy, settings)
            return
        }

        cleaning.value = true
        scope.launch {
            var continueApplications = false
            try {
                // File removal and the report update must not be interrupted halfway.
                val (outcomes, saved) = withContext(NonCancellable + Dispatchers.IO) {
                    removeChosenFiles(today, scanId, context)
                }
                // blocked is the number of outcomes not counted as resolved, for example four
                // outcomes with three resolved give one blocked; because ids are collected into a
                // set, repeated ids would also raise this count.
                val trustedIds = outcomes
                    .filter { it.second.resolved }
                    .mapTo(mutableSetOf()) { it.first.id }
                val verifiedRemovals = outcomes.count { it.second == FileRemovalV54.DELETED }
                val alreadyAbsent = outcomes.count { it.second == FileRemovalV54.ALREADY_ABSENT }
                val blocked = outcomes.size - trustedIds.size
                // With no file outcomes the previous message is kept.
                if (outcomes.isNotEmpty()) {
                    message.value = buildString {
                        append("$verifiedRemovals dosya silindi ve yokluğu doğrulandı.")
                        if (alreadyAbsent > 0) append(" $alreadyAbsent dosya zaten mevcut değildi.")
                        if (blocked > 0) append(" $blocked dosya silinemedi veya değişmiş; bu bulgular listede kaldı.")
                        if (!saved) append(" Sonuç kaydı güncellenemedi; yeniden tara.")
                    }
                }
                // Stays false if removal threw, so an application uninstall never follows a failed
                // file pass.
                continueApplications = nextApp != null && !DeviceRuntimeV39.active()
            } catch (e: Exception) {
                message.value = "Arındırma tamamlanamadı. Silinmesi doğrulanmayan öğeler listede kaldı."
            } finally {
                cleaning.value = false
            }
            // Runs after the finally block so the working flag is already cleared before
            // openUninstall sets it again for the uninstall step.
            if (continueApplications && nextApp != null) openUninstall(nextApp, scanId)
        }
    }

    AntivixHomeRemediationV32(
        hasReport = report != null,
        findings = remaining,
        message = message.value,
        onBack = onBack,
        onRemove = { if (!active) confirmRemoval.value = true },
        onOpenNextApplication = if (applications.isNotEmpty() && !active) {
            {
                // The scan id is read at click time; with no report the click does nothing.
                val scanId = report?.scanIdV39
                if (scanId != null) openUninstall(applications.first(), scanId)
            }
        } else null,
        isWorking = active,
        verifiedRemovals = resolved.size
    )

    // The dialog is skipped once nothing remains, even if the flag was left set.
    if (confirmRemoval.value && remaining.isNotEmpty()) AlertDialog(
        onDismissRequest = { confirmRemoval.value = false },
        title = { Text("Arındırmayı onayla") },
        text = {
            Text(
                "${files.size} dosya doğrulandıktan sonra kalıcı olarak silinecek. " +
                    "${applications.size} uygulama için Android kaldırma onayı açılacak. " +
                    "Silinemeyen veya kaldırılmayan öğeler listede kalır."
            )
        },
        confirmButton = {
            TextButton(
                enabled = !active,
                onClick = { confirmRemoval.value = false; clean(active) }
            ) { Text("ONAYLA") }
        },
        dismissButton = {
            TextButton(onClick = { confirmRemoval.value = false }) { Text("Vazgeç") }
        }
    )
}

// All-files access on Android 11 and later, the legacy write permission before that.
private fun hasWriteAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
    else ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

/**
 * On Android 11 and later the settings screen is opened for all-files access; on older versions
 * read and write are requested together as runtime permissions, and each launcher's callback only
 * reports the outcome.
 */
private fun requestWriteAccess(
    context: Context,
    permissionRequest: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    settingsRequest: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    if (Build.VERSION.SDK_INT >= 30) {
        AntivixHomeStorageV31.openSettings(context) { settingsRequest.launch(it) }
    } else {
        permissionRequest.launch(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }
}

/**
 * Returns whatever DeviceRuntimeV39.updateReportV54 reports for the given scan id, after the
 * report is transformed by resolveVerifiedV54 with the supplied finding ids; callers show a rescan
 * hint when this is false.
 */
internal suspend fun recordResolved(
    context: Context,
    scanId: String,
    identifiers: Set<String>
): Boolean = DeviceRuntimeV39.updateReportV54(context, scanId) { report ->
    report.resolveVerifiedV54(identifiers)
}
