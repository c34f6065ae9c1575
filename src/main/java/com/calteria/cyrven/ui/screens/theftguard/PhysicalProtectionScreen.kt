/*
 * Runs the physical-protection settings screen and walks the user through its setup steps. It
 * copies face enrollment, camera, system lock, device admin, overlay and enabled state into
 * Compose state and hands them, with three callbacks, to the settings composable. Turning
 * protection on chains activity-result launchers in a fixed order: face enrollment, system lock
 * screen, device admin, then overlay permission. Each launcher callback re-checks state and
 * launches the next missing step, or finally calls enableIfReady. Turning protection off,
 * re-enrolling and opening recovery settings pass through an owner face check whenever a template
 * exists, with the waiting action kept in pendingOwnerAction until the result arrives.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteria.cyrven.security.faceguard.FaceGuardStore
import com.calteria.cyrven.security.theftguard.AntivixUnlockedSettingsV38
import com.calteria.cyrven.security.theftguard.TheftGuardController
import com.calteria.cyrven.security.theftguard.TheftGuardPreferences
import com.calteria.cyrven.security.theftguard.TheftGuardRecoveryAuth

/**
 * Dark palette for this file's composables; StatusRow uses the secondary, green and amber entries.
 */
private val GuardBg = Color(0xFF050A12)
private val GuardCard = Color(0xFF0A1623)
private val GuardBorder = Color(0x4C31516F)
private val GuardBlue = Color(0xFF6596FF)
private val GuardGreen = Color(0xFF49E2A8)
private val GuardAmber = Color(0xFFFFC857)
private val GuardRed = Color(0xFFFF526B)
private val GuardText = Color(0xFFE6EEF7)
private val GuardSecondary = Color(0xFFB3C6D9)

@Composable
fun PhysicalProtectionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one controller, preferences and face store for the life of the composition,
    // so the launcher callbacks below all work on these same instances.
    val controller = remember { TheftGuardController(context) }
    val prefs = remember { TheftGuardPreferences(context) }
    val faceStore = remember { FaceGuardStore(context) }

    // Each flag is read once here and then changes only through refresh() or direct assignment, so
    // it can lag behind outside changes until the next refresh.
    var faceEnrolled by remember { mutableStateOf(faceStore.hasTemplate()) }
    var cameraGranted by remember { mutableStateOf(controller.hasCameraPermission()) }
    var systemSecure by remember { mutableStateOf(controller.isSystemLockSecure()) }
    var adminActive by remember { mutableStateOf(controller.isDeviceAdminActive()) }
    var overlayGranted by remember { mutableStateOf(controller.canDrawOverlays()) }
    var enabled by remember { mutableStateOf(prefs.isEnabled()) }
    // Set only when the switch is turned on without a template or camera grant, so that a
    // successful enrollment continues into the remaining setup steps; the enrollment callback
    // clears it on every result.
    var pendingAutoEnable by remember { mutableStateOf(false) }
    // The launcher result carries only a result code, so the action waiting for the owner check
    // has to be remembered here.
    var pendingOwnerAction by remember { mutableStateOf<OwnerVerifiedAction?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Called at the start of every result callback, because the user may have changed settings
    // while another activity was in front.
    fun refresh() {
        faceEnrolled = faceStore.hasTemplate()
        cameraGranted = controller.hasCameraPermission()
        systemSecure = controller.isSystemLockSecure()
        adminActive = controller.isDeviceAdminActive()
        overlayGranted = controller.canDrawOverlays()
        enabled = prefs.isEnabled()
    }

    // The controller's return value decides the outcome; false means it still finds a requirement
    // missing, and the message points the user to the status card.
    fun enableIfReady() {
        refresh()
        if (controller.enableProtection()) {
            enabled = true
            message = "Fiziksel Koruma aktif. Sahip yüzüyle doğrulama ve etkinleştirdiğiniz erişim seçenekleri kullanılabilir."
        } else {
            message = "Koruma için gerekli adımlardan biri eksik. Durum kartını kontrol edin."
        }
    }

    // The overlay permission is the last step, so once it is granted the chain ends in
    // enableIfReady.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refresh()
        if (controller.canDrawOverlays()) enableIfReady() else message = "'Diğer uygulamaların üzerinde gösterme' izni verilmedi."
    }

    // After device admin the chain skips to enabling if overlay permission is already held.
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refresh()
        if (!controller.isDeviceAdminActive()) message = "Cihaz yöneticisi izni verilmedi. Fiziksel Koruma henüz aktif değil."
        else if (!controller.canDrawOverlays()) overlayLauncher.launch(controller.createOverlayPermissionIntent())
        else enableIfReady()
    }

    // If the lock screen is still not secure the chain stops with a message; otherwise it
    // continues admin, overlay, enable, in the same order as the toggle.
    val securitySettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refresh()
        if (!controller.isSystemLockSecure()) {
            message = "Önce Android PIN/desen/parola ekran kilidini kurun. Bu, Antivix'in kendi parolası değildir."
        } else if (!controller.isDeviceAdminActive()) {
            adminLauncher.launch(controller.createDeviceAdminIntent())
        } else if (!controller.canDrawOverlays()) {
            overlayLauncher.launch(controller.createOverlayPermissionIntent())
        } else enableIfReady()
    }

    // Enrollment counts only when the result is RESULT_OK and the store now holds a template. For
    // example, a cancel returns RESULT_CANCELED and shows the failure message, even if an older
    // template is still stored.
    val faceEnrollmentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        refresh()
        if (result.resultCode == Activity.RESULT_OK && faceStore.hasTemplate()) {
            message = "Antivix Face Guard yüz kaydı tamamlandı."
            if (pendingAutoEnable) {
                if (!controller.isSystemLockSecure()) {
                    securitySettingsLauncher.launch(controller.createSecuritySettingsIntent())
                } else if (!controller.isDeviceAdminActive()) {
                    adminLauncher.launch(controller.createDeviceAdminIntent())
                } else if (!controller.canDrawOverlays()) {
                    overlayLauncher.launch(controller.createOverlayPermissionIntent())
                } else {
                    enableIfReady()
                }
            }
        } else {
            message = "Yüz kaydı tamamlanmadı. Mevcut kayıt varsa korunmaya devam eder."
        }
        pendingAutoEnable = false
    }

    // Runs the action that was waiting for the owner's face check.
    val ownerCheckLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingOwnerAction
        // Cleared before the result is checked, so a failed or cancelled check leaves no stale
        // action for a later result.
        pendingOwnerAction = null
        if (result.resultCode != Activity.RESULT_OK) {
            message = "Cihaz sahibi doğrulanamadı. Güvenlik ayarı değiştirilmedi."
            return@rememberLauncherForActivityResult
        }
        when (action) {
            OwnerVerifiedAction.DISABLE -> {
                controller.disableProtection()
                refresh()
                message = "Fiziksel Koruma kapatıldı."
            }
            OwnerVerifiedAction.REENROLL -> {
                faceEnrollmentLauncher.launch(FaceGuardActivity.enrollmentIntent(context))
            }
            OwnerVerifiedAction.RECOVERY_SETTINGS -> {
                // The ticket is created only on this success path, after the owner check, and
                // travels inside the recovery settings intent.
                val ticket = TheftGuardRecoveryAuth(context).authorizeSettingsAfterOwnerCheck()
                context.startActivity(TheftGuardRecoveryActivity.settingsIntent(context, ticket))
            }
            null -> Unit
        }
    }

    // Runs once on first composition. If preferences say protection is on but the controller
    // reports it is not ready, protection is disabled and the switch shows off.
    LaunchedEffect(Unit) {
        refresh()
        if (prefs.isEnabled() && !controller.isProtectionReady()) {
            controller.disableProtection()
            enabled = false
            message = "Koruma yapılandırmasında eksik bulunduğu için Fiziksel Koruma güvenli biçimde durduruldu."
        }
    }

    // Positional arguments: the six state flags, message and onBack, then the toggle, re-enroll
    // and recovery-settings callbacks in that order.
    AntivixProtectionSettingsV20(
        enabled, faceEnrolled, cameraGranted,
        systemSecure, adminActive, overlayGranted,
        message, onBack,
        { turnOn ->
        if (turnOn) {
            // With a template and camera grant, the toggle jumps straight to the first missing
            // system step. Otherwise it starts with enrollment and sets pendingAutoEnable so the
            // chain resumes afterwards.
            refresh()
            if (faceStore.hasTemplate() && controller.hasCameraPermission()) {
                if (!controller.isSystemLockSecure()) {
                    securitySettingsLauncher.launch(controller.createSecuritySettingsIntent())
                } else if (!controller.isDeviceAdminActive()) {
                    adminLauncher.launch(controller.createDeviceAdminIntent())
                } else if (!controller.canDrawOverlays()) {
                    overlayLauncher.launch(controller.createOverlayPermissionIntent())
                } else enableIfReady()
            } else {
                pendingAutoEnable = true
                faceEnrollmentLauncher.launch(FaceGuardActivity.enrollmentIntent(context))
            }
        } else {
            // Switching off needs the owner's face when a template exists; with no template,
            // protection is disabled at once.
            if (faceStore.hasTemplate()) {
                pendingOwnerAction = OwnerVerifiedAction.DISABLE
                ownerCheckLauncher.launch(FaceGuardActivity.ownerCheckIntent(context))
            } else {
                controller.disableProtection()
                refresh()
            }
        }
        }, {
        // Re-enrollment is offered only when allowed(context) returns true. pendingAutoEnable is
        // cleared so a manual re-enroll never starts the enable chain.
        if (AntivixUnlockedSettingsV38.allowed(context)) {
            pendingAutoEnable = false
            if (faceStore.hasTemplate()) {
                pendingOwnerAction = OwnerVerifiedAction.REENROLL
                ownerCheckLauncher.launch(FaceGuardActivity.ownerCheckIntent(context))
            } else {
                faceEnrollmentLauncher.launch(FaceGuardActivity.enrollmentIntent(context))
            }
        } else {
            message = "Yeni yüz kaydı için önce cihazın kilidini açın."
        }
        }, {
        // Recovery settings always need a successful owner face check, so they cannot be opened
        // until a face is enrolled.
        if (faceStore.hasTemplate()) {
            pendingOwnerAction = OwnerVerifiedAction.RECOVERY_SETTINGS
            ownerCheckLauncher.launch(FaceGuardActivity.ownerCheckIntent(context))
        } else {
            message = "Erişim ayarlarından önce cihaz sahibinin yüzünü kaydedin."
        }
        }
    )
}

/**
 * Draws one status line with the label on the left and a HAZIR or EKSİK badge on the right, green
 * when ok and amber otherwise.
 */
@Composable
private fun StatusRow(label: String, ok: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = GuardSecondary, fontSize = 12.5.sp)
        Text(
            text = if (ok) "HAZIR" else "EKSİK",
            color = if (ok) GuardGreen else GuardAmber,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
