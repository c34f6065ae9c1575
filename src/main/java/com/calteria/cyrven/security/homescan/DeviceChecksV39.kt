/*
 * Runs six fixed device checks in a set order and turns each into a DeviceCheckV39 record carrying
 * an id, title, message, two booleans and a settings action. run hands each reading lambda to
 * runCheck, which catches failures, appends the result to one shared list and passes it to visit
 * before the next check starts. The first boolean is true only for a missing screen lock, an old
 * patch or USB debugging on. The second is false only in the fallback record.
 */
package com.calteria.cyrven.security.homescan

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DeviceChecksV39 {
    /**
     * visit is called synchronously, once per check and in list order, before the full list is
     * returned.
     */
    fun run(context: Context, visit: (DeviceCheckV39) -> Unit): List<DeviceCheckV39> {
        val out = mutableListOf<DeviceCheckV39>()
        runCheck(out, visit, "screen_lock", "Ekran kilidi", Settings.ACTION_SECURITY_SETTINGS) {
            val k = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager ?: error("Keyguard unavailable")
            DeviceCheckV39("screen_lock", "Ekran kilidi", if (k.isDeviceSecure) "Sistem ekran kilidi etkin." else "Sistem ekran kilidi ayarlanmamış.", !k.isDeviceSecure, true, Settings.ACTION_SECURITY_SETTINGS)
        }
        runCheck(out, visit, "security_patch", "Güvenlik güncellemesi", Settings.ACTION_SECURITY_SETTINGS) {
            val value = Build.VERSION.SECURITY_PATCH
            // Non-lenient parsing makes malformed values throw ParseException. runCheck turns that
            // into the fallback record.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
            val patchDateUtc = format.parse(value) ?: error("Patch unavailable")
            val ageMs = System.currentTimeMillis() - patchDateUtc.time
            // A patch dated more than 31 days ahead (2,678,400,000 ms) fails require, which throws
            // IllegalArgumentException and leads to the fallback record.
            require(ageMs >= -31L * 24 * 60 * 60 * 1000)
            // The limit is 180 days, or 15,552,000,000 ms. A patch 181 days old is flagged, while
            // one exactly 180 days old is not.
            val old = ageMs > 180L * 24 * 60 * 60 * 1000
            DeviceCheckV39("security_patch", "Güvenlik güncellemesi", if (old) "Güvenlik yaması altı aydan eski; güncellemeleri kontrol et." else "Bildirilen güvenlik yaması: $value.", old, true, Settings.ACTION_SECURITY_SETTINGS)
        }
        runCheck(out, visit, "usb_debugging", "USB hata ayıklama", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS) {
            // If the setting is missing, the default of 0 makes it read as off.
            val on = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            DeviceCheckV39("usb_debugging", "USB hata ayıklama", if (on) "USB hata ayıklama açık. Geliştirme bittiyse kapatabilirsin." else "USB hata ayıklama kapalı.", on, true, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        }
        runCheck(out, visit, "accessibility", "Ekrana erişilebilen servisler", Settings.ACTION_ACCESSIBILITY_SETTINGS) {
            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: error("Accessibility unavailable")
            // A service with no resolveInfo still counts as another app, because null never equals
            // this package name.
            val count = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).count { it.resolveInfo?.serviceInfo?.packageName != context.packageName }
            DeviceCheckV39("accessibility", "Ekrana erişilebilen servisler", "$count diğer uygulamanın erişilebilirlik servisi etkin. Bu erişim tek başına zararlı yazılım göstergesi değildir.", false, true, Settings.ACTION_ACCESSIBILITY_SETTINGS)
        }
        runCheck(out, visit, "notification_access", "Bildirim erişimi", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) {
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
            // Entries take the form package/class. Matching on the slash excludes only this exact
            // package, so a package that merely shares the prefix is still counted. An unset value
            // splits into one blank entry, giving 0.
            val count = flat.split(':').filter { it.isNotBlank() && !it.startsWith(context.packageName + "/") }.size
            DeviceCheckV39("notification_access", "Bildirim erişimi", "$count diğer uygulama bildirimlere erişebiliyor. Bu erişim tek başına zararlı yazılım göstergesi değildir.", false, true, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        }
        runCheck(out, visit, "device_admin", "Cihaz yönetimi", Settings.ACTION_SECURITY_SETTINGS) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: error("Device policy unavailable")
            // With no active admins, orEmpty makes the count 0.
            val count = dpm.activeAdmins.orEmpty().count { it.packageName != context.packageName }
            DeviceCheckV39("device_admin", "Cihaz yönetimi", "$count diğer uygulamanın cihaz yönetimi erişimi etkin. Kurumsal yönetim de bu erişimi kullanabilir.", false, true, Settings.ACTION_SECURITY_SETTINGS)
        }
        return out
    }

    private fun runCheck(out: MutableList<DeviceCheckV39>, visit: (DeviceCheckV39) -> Unit, id: String, title: String, action: String = "", read: () -> DeviceCheckV39) {
        // Only Exception is caught, which includes the IllegalStateException thrown by error().
        val result = try { read() } catch (_: Exception) { DeviceCheckV39(id, title, "Android bu kontrol için bilgi vermedi.", false, false, action) }
        // The result is added before visit runs, so the list already holds it when the callback
        // sees it.
        out += result
        visit(result)
    }
}
