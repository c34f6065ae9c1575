/*
 * Turns an app's requested permission names into risk-rated findings. analyze collapses duplicate
 * names, and definitionFor rates each one from a fixed table of exact names. Any name not in the
 * table falls back to INFO, with a label built by friendlyPermissionName. Each finding is marked
 * granted if its name is in the granted list, and the list is then ordered by riskPriority,
 * highest first. The object keeps no state, so calls are independent and need no order.
 */
package com.calteria.cyrven.security.permission

object AppPermissionAnalyzer {
    /**
     * An empty requested list gives an empty result. Granted names that were never requested
     * produce no finding. Names are compared as exact, case-sensitive strings, so
     * "android.permission.camera" falls through to the INFO fallback.
     */
    fun analyze(
        requestedPermissions: List<String>,
        grantedPermissions: List<String>
    ): List<AppPermissionFinding> {
        // A set makes each grant check a hash lookup instead of a list scan. Duplicate granted
        // entries have no effect.
        val grantedSet = grantedPermissions.toSet()

        // distinct keeps the first occurrence of each name, so a name listed twice yields one
        // finding. For example, READ_SMS, CAMERA and INTERNET come out as Read SMS (HIGH), Camera
        // (MEDIUM) and Internet (INFO). Findings that tie on both risk and display name keep this
        // distinct order, because sortedWith is stable.
        return requestedPermissions
            .distinct()
            .map { permission ->
                val definition = definitionFor(permission)
                // The display name, risk and explanation are copied from the table row, while
                // granted depends only on the caller's granted list. The same permission therefore
                // rates alike whether or not it is granted.
                AppPermissionFinding(
                    permission = permission,
                    displayName = definition.displayName,
                    risk = definition.risk,
                    granted = grantedSet.contains(permission),
                    explanation = definition.explanation
                )
            }
            // Highest risk first, then alphabetical by display name
            .sortedWith(
                compareByDescending<AppPermissionFinding> { riskPriority(it.risk) }
                    .thenBy { it.displayName }
            )
    }

    /**
     * Matches the full permission string against the table and returns that entry's label, rating
     * and Turkish explanation text. Every other string, including custom or vendor permissions,
     * gets INFO risk, a generic manifest-declared explanation and a name derived from the string
     * itself.
     */
    private fun definitionFor(permission: String): PermissionDefinition {
        // The ratings are fixed per name and can differ within a family. ACCESS_FINE_LOCATION is
        // MEDIUM but ACCESS_COARSE_LOCATION is LOW, and ACCESS_WIFI_STATE is LOW while
        // ACCESS_NETWORK_STATE is INFO. Changing a rating here moves that permission in the sorted
        // output.
        return when (permission) {
            "android.permission.READ_SMS" -> PermissionDefinition(
                displayName = "Read SMS",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama SMS mesajlarını okuma yeteneği bildiriyor."
            )

            "android.permission.RECEIVE_SMS" -> PermissionDefinition(
                displayName = "Receive SMS",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama gelen SMS mesajlarına erişme yeteneği bildiriyor."
            )

            "android.permission.SEND_SMS" -> PermissionDefinition(
                displayName = "Send SMS",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama SMS gönderme yeteneği bildiriyor."
            )

            "android.permission.READ_CALL_LOG" -> PermissionDefinition(
                displayName = "Read Call Log",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama arama geçmişini okuma yeteneği bildiriyor."
            )

            "android.permission.WRITE_CALL_LOG" -> PermissionDefinition(
                displayName = "Write Call Log",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama arama geçmişinde değişiklik yapma yeteneği bildiriyor."
            )

            "android.permission.SYSTEM_ALERT_WINDOW" -> PermissionDefinition(
                displayName = "Display Over Other Apps",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama diğer uygulamaların üzerinde pencere gösterebilme yeteneği bildiriyor."
            )

            "android.permission.REQUEST_INSTALL_PACKAGES" -> PermissionDefinition(
                displayName = "Install Unknown Packages",
                risk = AppPermissionRisk.HIGH,
                explanation = "Uygulama kullanıcıya başka paketlerin kurulmasını başlatabilecek yeteneği bildiriyor."
            )

            "android.permission.ACCESS_FINE_LOCATION" -> PermissionDefinition(
                displayName = "Precise Location",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama hassas konum bilgisine erişme yeteneği bildiriyor."
            )

            "android.permission.ACCESS_COARSE_LOCATION" -> PermissionDefinition(
                displayName = "Approximate Location",
                risk = AppPermissionRisk.LOW,
                explanation = "Uygulama yaklaşık konum bilgisine erişme yeteneği bildiriyor."
            )

            "android.permission.RECORD_AUDIO" -> PermissionDefinition(
                displayName = "Microphone",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama mikrofon üzerinden ses verisine erişme yeteneği bildiriyor."
            )

            "android.permission.CAMERA" -> PermissionDefinition(
                displayName = "Camera",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama kamera donanımına erişme yeteneği bildiriyor."
            )

            "android.permission.READ_CONTACTS" -> PermissionDefinition(
                displayName = "Read Contacts",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama rehberdeki kişi bilgilerini okuma yeteneği bildiriyor."
            )

            "android.permission.WRITE_CONTACTS" -> PermissionDefinition(
                displayName = "Write Contacts",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama rehberde kişi bilgilerini değiştirme yeteneği bildiriyor."
            )

            "android.permission.READ_MEDIA_IMAGES" -> PermissionDefinition(
                displayName = "Read Images",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama cihazdaki görselleri okuma yeteneği bildiriyor."
            )

            "android.permission.READ_MEDIA_VIDEO" -> PermissionDefinition(
                displayName = "Read Videos",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama cihazdaki videoları okuma yeteneği bildiriyor."
            )

            "android.permission.READ_MEDIA_AUDIO" -> PermissionDefinition(
                displayName = "Read Audio",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama cihazdaki ses dosyalarına erişme yeteneği bildiriyor."
            )

            "android.permission.QUERY_ALL_PACKAGES" -> PermissionDefinition(
                displayName = "Broad Package Visibility",
                risk = AppPermissionRisk.MEDIUM,
                explanation = "Uygulama geniş paket görünürlüğü yeteneği bildiriyor."
            )

            "android.permission.MANAGE_EXTERNAL_STORAGE" -> PermissionDefinition(
                displayName = "Broad Storage Management",
                risk = AppPermissionRisk.CRITICAL,
                explanation = "Uygulama geniş kapsamlı harici depolama yönetimi yeteneği bildiriyor."
            )

            "android.permission.BIND_ACCESSIBILITY_SERVICE" -> PermissionDefinition(
                displayName = "Accessibility Service",
                risk = AppPermissionRisk.CRITICAL,
                explanation = "Uygulama Android erişilebilirlik hizmeti yeteneği bildiriyor. Bu yetenek güçlü kullanıcı arayüzü etkileşimleri sağlayabilir."
            )

            "android.permission.INTERNET" -> PermissionDefinition(
                displayName = "Internet",
                risk = AppPermissionRisk.INFO,
                explanation = "Uygulama ağ üzerinden internet bağlantısı kullanabilir."
            )

            "android.permission.ACCESS_NETWORK_STATE" -> PermissionDefinition(
                displayName = "Network State",
                risk = AppPermissionRisk.INFO,
                explanation = "Uygulama ağ bağlantısının durumunu öğrenebilir."
            )

            "android.permission.ACCESS_WIFI_STATE" -> PermissionDefinition(
                displayName = "Wi-Fi State",
                risk = AppPermissionRisk.LOW,
                explanation = "Uygulama Wi-Fi bağlantısı hakkında mevcut durumu okuyabilir."
            )

            else -> PermissionDefinition(
                displayName = friendlyPermissionName(permission),
                risk = AppPermissionRisk.INFO,
                explanation = "Bu izin Android paket manifestinde bildirilmiş durumda."
            )
        }
    }

    /**
     * Sort order follows these numbers, not the enum's declaration order, so reordering
     * AppPermissionRisk does not change the result. Because this when is an exhaustive expression
     * over the enum, a new risk constant will not compile until it is given a priority here.
     */
    private fun riskPriority(risk: AppPermissionRisk): Int {
        return when (risk) {
            AppPermissionRisk.CRITICAL -> 5
            AppPermissionRisk.HIGH -> 4
            AppPermissionRisk.MEDIUM -> 3
            AppPermissionRisk.LOW -> 2
            AppPermissionRisk.INFO -> 1
        }
    }

    /**
     * Builds a readable label for names outside the table. For example,
     * "android.permission.BLUETOOTH_CONNECT" becomes "BLUETOOTH_CONNECT", then "BLUETOOTH
     * CONNECT", then "bluetooth connect", and finally "Bluetooth connect". A name with no dot is
     * used whole, and an empty name stays empty. Kotlin's lowercase() and uppercase() are
     * locale-invariant, so the label does not vary with the device language.
     */
    private fun friendlyPermissionName(permission: String): String {
        return permission
            .substringAfterLast(".")
            .replace("_", " ")
            .lowercase()
            .replaceFirstChar { it.uppercase() }
    }

    /**
     * Holds one table row for the duration of a single analyze mapping step. It is private, and
     * its values are copied into the public AppPermissionFinding.
     */
    private data class PermissionDefinition(
        val displayName: String,
        val risk: AppPermissionRisk,
        val explanation: String
    )
}
