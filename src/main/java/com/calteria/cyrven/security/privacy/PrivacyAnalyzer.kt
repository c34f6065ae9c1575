/*
 * Turns a list of Android permission names into privacy assessments using a fixed lookup table.
 * `analyze` sends each string through `assessPermission`. Each recognised name yields a new
 * `PrivacyAssessment` with a category, an English title, a Turkish description and a sensitivity
 * between 20 and 90. Unrecognised names produce nothing. The class holds no state, so one instance
 * can be reused or shared, and calls need no particular order.
 */
package com.calteria.cyrven.security.privacy

class PrivacyAnalyzer {

    /**
     * Output follows input order and maps element by element, so duplicates are not merged and an
     * empty list gives an empty list. For example, ["android.permission.CAMERA", "com.example.X",
     * "android.permission.CAMERA"] gives two CAMERA assessments, each with sensitivity 70.
     */
    fun analyze(permissions: List<String>): List<PrivacyAssessment> {
        // `mapNotNull` discards the null returned for unknown permissions, so the result can be
        // shorter than the input, or empty.
        return permissions.mapNotNull { permission ->
            assessPermission(permission)
        }
    }

    /**
     * Matching is exact and case-sensitive on the full permission name, so a short form such as
     * "CAMERA" or a lower-case variant returns null. A non-null result is a newly built object on
     * every call.
     */
    private fun assessPermission(permission: String): PrivacyAssessment? {
        // Only MESSAGES, PHONE, LOCATION, CAMERA, MICROPHONE, CONTACTS, STORAGE and NETWORK are
        // assigned here. Read and write variants share a category, and some share a score
        // (READ_SMS and SEND_SMS 90, both contacts permissions 80). A permission gets an
        // assessment only once a branch for it is added here; otherwise the `else` branch drops
        // it.
        return when (permission) {
            "android.permission.READ_SMS" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.MESSAGES,
                title = "Read SMS",
                description = "Uygulama SMS mesajlarına erişebilir.",
                sensitivity = 90
            )

            "android.permission.READ_CALL_LOG" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.PHONE,
                title = "Read Call Log",
                description = "Uygulama telefon görüşmesi kayıtlarına erişebilir.",
                sensitivity = 85
            )

            "android.permission.ACCESS_FINE_LOCATION" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.LOCATION,
                title = "Precise Location",
                description = "Uygulama daha hassas konum bilgisine erişebilir.",
                sensitivity = 70
            )

            "android.permission.ACCESS_COARSE_LOCATION" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.LOCATION,
                title = "Approximate Location",
                description = "Uygulama yaklaşık konum bilgisine erişebilir.",
                sensitivity = 50
            )

            "android.permission.CAMERA" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.CAMERA,
                title = "Camera",
                description = "Uygulama kamera donanımına erişebilir.",
                sensitivity = 70
            )

            "android.permission.RECORD_AUDIO" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.MICROPHONE,
                title = "Microphone",
                description = "Uygulama mikrofon üzerinden ses verisine erişebilir.",
                sensitivity = 75
            )

            "android.permission.READ_CONTACTS" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.CONTACTS,
                title = "Read Contacts",
                description = "Uygulama cihazdaki kişi bilgilerini okuyabilir.",
                sensitivity = 80
            )

            "android.permission.WRITE_CONTACTS" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.CONTACTS,
                title = "Modify Contacts",
                description = "Uygulama cihazdaki kişi bilgilerini değiştirebilir.",
                sensitivity = 80
            )

            "android.permission.READ_EXTERNAL_STORAGE" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.STORAGE,
                title = "Read External Storage",
                description = "Uygulama cihaz depolamasındaki belirli dosyalara erişebilir.",
                sensitivity = 65
            )

            "android.permission.WRITE_EXTERNAL_STORAGE" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.STORAGE,
                title = "Write External Storage",
                description = "Uygulama cihaz depolamasındaki belirli dosyaları değiştirebilir.",
                sensitivity = 70
            )

            "android.permission.SEND_SMS" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.MESSAGES,
                title = "Send SMS",
                description = "Uygulama SMS mesajları gönderebilir.",
                sensitivity = 90
            )

            "android.permission.READ_PHONE_STATE" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.PHONE,
                title = "Phone State",
                description = "Uygulama belirli telefon durumu bilgilerine erişebilir.",
                sensitivity = 60
            )

            "android.permission.WRITE_CALL_LOG" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.PHONE,
                title = "Modify Call Log",
                description = "Uygulama telefon görüşmesi kayıtlarını değiştirebilir.",
                sensitivity = 85
            )

            "android.permission.ACCESS_WIFI_STATE" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.NETWORK,
                title = "Wi-Fi State",
                description = "Uygulama Wi-Fi bağlantısının durumunu görebilir.",
                sensitivity = 25
            )

            "android.permission.ACCESS_NETWORK_STATE" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.NETWORK,
                title = "Network State",
                description = "Uygulama mevcut ağ bağlantısının durumunu görebilir.",
                sensitivity = 20
            )

            "android.permission.INTERNET" -> PrivacyAssessment(
                permission = permission,
                category = PrivacyCategory.NETWORK,
                title = "Internet Access",
                description = "Uygulama ağ bağlantıları oluşturabilir.",
                sensitivity = 35
            )

            else -> null
        }
    }
}
