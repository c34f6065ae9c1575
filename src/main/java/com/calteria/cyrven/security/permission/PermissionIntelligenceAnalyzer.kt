/*
 * Converts each Android permission identifier into a PermissionAssessment carrying an English
 * display name, a Turkish description and a PermissionRiskLevel, looked up from a fixed table
 * written as one when expression. Names in the table get their stored values. Every other string
 * falls through to an UNKNOWN assessment whose display name is the text after its last dot. The
 * result lines up one-to-one with the input and is the shape PermissionFindingMapper.map takes,
 * which then discards the SAFE entries. The class holds no state, so one instance can serve any
 * number of calls.
 */
package com.calteria.cyrven.security.permission

/**
 * Converts raw Android permission identifiers into richer, user-facing assessments.
 */
class PermissionIntelligenceAnalyzer {
    /**
     * Keeps input order and duplicates: listing INTERNET twice yields two identical assessments,
     * and an empty list yields an empty list. Entries are not trimmed or case-folded, so
     * surrounding spaces or different letter case send a known permission to the UNKNOWN branch.
     */
    fun analyze(permissions: List<String>): List<PermissionAssessment> {
        // Each element is assessed on its own, with no look at the other permissions; combinations
        // are evaluated separately by PermissionCombinationAnalyzer.
        return permissions.map { permission -> assessPermission(permission) }
    }

    /**
     * The risk level chosen here decides both severity and recommendation in
     * PermissionFindingMapper, and the display name and description are carried into the finding's
     * title and description, so the Camera entry becomes the title "Camera permission". In this
     * table, HIGH goes to reading and sending SMS, package-install requests, reading and modifying
     * contacts and call logs, and drawing over other apps. Only ACCESS_NETWORK_STATE and VIBRATE
     * are SAFE and therefore never become findings.
     */
    private fun assessPermission(permission: String): PermissionAssessment {
        // Matching is exact string equality. Several permissions that
        // PermissionCombinationAnalyzer tests, such as BIND_ACCESSIBILITY_SERVICE, RECEIVE_SMS,
        // MANAGE_EXTERNAL_STORAGE and QUERY_ALL_PACKAGES, have no branch here and so end in the
        // else branch as UNKNOWN. In that branch, substringAfterLast returns the whole string when
        // there is no dot. So android.permission.RECEIVE_SMS shows as RECEIVE_SMS,
        // com.example.app.permission.SYNC as SYNC, and CUSTOM stays CUSTOM, while an empty input
        // gives an empty display name.
        return when (permission) {
            "android.permission.READ_SMS" -> PermissionAssessment(
                permission = permission,
                displayName = "Read SMS",
                description = "Uygulamanın SMS mesajlarını okumasına izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.SEND_SMS" -> PermissionAssessment(
                permission = permission,
                displayName = "Send SMS",
                description = "Uygulamanın SMS mesajları göndermesine izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.RECEIVE_BOOT_COMPLETED" -> PermissionAssessment(
                permission = permission,
                displayName = "Run After Boot",
                description = "Uygulamanın cihaz yeniden başlatıldıktan sonra belirli işlemler başlatmasına izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.WAKE_LOCK" -> PermissionAssessment(
                permission = permission,
                displayName = "Wake Lock",
                description = "Uygulamanın belirli durumlarda cihazın uykuya geçmesini engellemesine izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.INTERNET" -> PermissionAssessment(
                permission = permission,
                displayName = "Internet Access",
                description = "Uygulamanın ağ bağlantıları oluşturmasına izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.ACCESS_NETWORK_STATE" -> PermissionAssessment(
                permission = permission,
                displayName = "Network State",
                description = "Uygulamanın mevcut ağ bağlantısının durumunu görmesine izin verir.",
                riskLevel = PermissionRiskLevel.SAFE
            )

            "android.permission.ACCESS_WIFI_STATE" -> PermissionAssessment(
                permission = permission,
                displayName = "Wi-Fi State",
                description = "Uygulamanın Wi-Fi bağlantısının durumunu görmesine izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.BLUETOOTH" -> PermissionAssessment(
                permission = permission,
                displayName = "Bluetooth",
                description = "Uygulamanın Bluetooth özelliklerini kullanmasına izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.BLUETOOTH_ADMIN" -> PermissionAssessment(
                permission = permission,
                displayName = "Bluetooth Administration",
                description = "Uygulamanın Bluetooth yapılandırmasıyla ilgili işlemler yapmasına izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.NFC" -> PermissionAssessment(
                permission = permission,
                displayName = "NFC",
                description = "Uygulamanın NFC özelliklerini kullanmasına izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.VIBRATE" -> PermissionAssessment(
                permission = permission,
                displayName = "Vibration",
                description = "Uygulamanın titreşim özelliğini kullanmasına izin verir.",
                riskLevel = PermissionRiskLevel.SAFE
            )

            "android.permission.REQUEST_INSTALL_PACKAGES" -> PermissionAssessment(
                permission = permission,
                displayName = "Install Packages",
                description = "Uygulamanın başka paketlerin kurulmasını talep edebilmesine izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.READ_CONTACTS" -> PermissionAssessment(
                permission = permission,
                displayName = "Read Contacts",
                description = "Uygulamanın cihazdaki kişi bilgilerine erişmesine izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.WRITE_CONTACTS" -> PermissionAssessment(
                permission = permission,
                displayName = "Modify Contacts",
                description = "Uygulamanın cihazdaki kişi bilgilerini değiştirmesine izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.READ_CALL_LOG" -> PermissionAssessment(
                permission = permission,
                displayName = "Read Call Log",
                description = "Uygulamanın arama kayıtlarını okumasına izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.WRITE_CALL_LOG" -> PermissionAssessment(
                permission = permission,
                displayName = "Modify Call Log",
                description = "Uygulamanın arama kayıtlarını değiştirmesine izin verir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            "android.permission.CAMERA" -> PermissionAssessment(
                permission = permission,
                displayName = "Camera",
                description = "Uygulamanın kamera donanımına erişmesine izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.RECORD_AUDIO" -> PermissionAssessment(
                permission = permission,
                displayName = "Microphone",
                description = "Uygulamanın cihazın mikrofonundan ses almasına izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.ACCESS_FINE_LOCATION" -> PermissionAssessment(
                permission = permission,
                displayName = "Precise Location",
                description = "Uygulamanın daha hassas konum bilgisine erişmesine izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.ACCESS_COARSE_LOCATION" -> PermissionAssessment(
                permission = permission,
                displayName = "Approximate Location",
                description = "Uygulamanın yaklaşık konum bilgisine erişmesine izin verir.",
                riskLevel = PermissionRiskLevel.LOW
            )

            "android.permission.READ_PHONE_STATE" -> PermissionAssessment(
                permission = permission,
                displayName = "Phone State",
                description = "Uygulamanın belirli telefon durum bilgilerine erişmesine izin verir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.WRITE_EXTERNAL_STORAGE" -> PermissionAssessment(
                permission = permission,
                displayName = "Write External Storage",
                description = "Uygulamanın cihaz depolamasındaki belirli dosyaları değiştirmesine izin verebilir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.READ_EXTERNAL_STORAGE" -> PermissionAssessment(
                permission = permission,
                displayName = "Read External Storage",
                description = "Uygulamanın cihaz depolamasındaki belirli dosyalara erişmesine izin verebilir.",
                riskLevel = PermissionRiskLevel.MEDIUM
            )

            "android.permission.SYSTEM_ALERT_WINDOW" -> PermissionAssessment(
                permission = permission,
                displayName = "Draw Over Other Apps",
                description = "Uygulamanın diğer uygulamaların üzerinde pencere göstermesine izin verebilir.",
                riskLevel = PermissionRiskLevel.HIGH
            )

            else -> PermissionAssessment(
                permission = permission,
                displayName = permission.substringAfterLast('.'),
                description = "Bu izin CYRVEN'in mevcut izin bilgi tabanında henüz sınıflandırılmadı.",
                riskLevel = PermissionRiskLevel.UNKNOWN
            )
        }
    }
}
