/*
 * Matches a list of declared Android permission names against fixed capability combinations and
 * returns one permission-category SecurityFinding for each combination that is fully present. The
 * list is first turned into a set so every rule is a plain membership test. Each rule is then
 * checked by an independent if, so overlapping rules all fire together rather than the strongest
 * one winning. Findings come out in the order the rules appear, and a final pass keeps only the
 * first finding per id. Nothing here uses PermissionIntelligenceAnalyzer's table, so permissions
 * that table rates UNKNOWN still take part in rules.
 */
package com.calteria.cyrven.security.permission

import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.domain.model.SecuritySeverity

/**
 * Heuristic analyzer for risky permission combinations.
 *
 * These findings are phrased as capability combinations
 * rather than behavioral conclusions.
 */
object PermissionCombinationAnalyzer {
    /**
     * Stateless and callable in any order. Names must be full identifiers such as
     * android.permission.SEND_SMS, because matching is exact and case-sensitive, so a bare
     * SEND_SMS matches no rule. An empty list passes no rule and returns an empty list.
     */
    fun analyze(permissions: List<String>): List<SecurityFinding> {
        // Duplicate entries collapse here, so listing a permission twice cannot change which rules
        // match.
        val permissionSet = permissions.toSet()
        val findings = mutableListOf<SecurityFinding>()

        // Needs all three names. The accessibility-plus-overlay and overlay-plus-install rules
        // below test subsets of these, so a list with all three yields three findings: this
        // CRITICAL one first, then both HIGH ones.
        if (
            "android.permission.BIND_ACCESSIBILITY_SERVICE" in permissionSet &&
            "android.permission.SYSTEM_ALERT_WINDOW" in permissionSet &&
            "android.permission.REQUEST_INSTALL_PACKAGES" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_accessibility_overlay_install",
                title = "Highly privileged permission combination",
                description = "The APK declares accessibility, overlay, and package-installation capabilities together. This combination provides a broad set of powerful Android capabilities and requires careful review.",
                severity = SecuritySeverity.CRITICAL,
                confidence = SecurityConfidence.HIGH,
                evidence = "BIND_ACCESSIBILITY_SERVICE + SYSTEM_ALERT_WINDOW + REQUEST_INSTALL_PACKAGES",
                recommendation = "Bu izin kombinasyonunun uygulamanın temel işleviyle uyumlu olup olmadığını kontrol edin ve kaynağı güvenilir değilse uygulamayı kullanmayın.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // Fires on its own when the install permission is absent, and alongside the CRITICAL
        // finding above when it is present.
        if (
            "android.permission.BIND_ACCESSIBILITY_SERVICE" in permissionSet &&
            "android.permission.SYSTEM_ALERT_WINDOW" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_accessibility_overlay",
                title = "Accessibility and overlay capabilities combined",
                description = "The APK declares both accessibility-service and overlay capabilities. Together they can provide powerful control over visible application interfaces.",
                severity = SecuritySeverity.HIGH,
                confidence = SecurityConfidence.HIGH,
                evidence = "BIND_ACCESSIBILITY_SERVICE + SYSTEM_ALERT_WINDOW",
                recommendation = "Uygulamanın bu iki yeteneğe neden ihtiyaç duyduğunu doğrulayın.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // Needs read, receive and send together; for example, READ_SMS plus SEND_SMS without
        // RECEIVE_SMS yields nothing from this rule.
        if (
            "android.permission.READ_SMS" in permissionSet &&
            "android.permission.RECEIVE_SMS" in permissionSet &&
            "android.permission.SEND_SMS" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_full_sms_access",
                title = "Broad SMS capability combination",
                description = "The APK declares permissions for reading, receiving, and sending SMS messages.",
                severity = SecuritySeverity.HIGH,
                confidence = SecurityConfidence.HIGH,
                evidence = "READ_SMS + RECEIVE_SMS + SEND_SMS",
                recommendation = "SMS yeteneklerinin uygulamanın temel işleviyle uyumlu olduğundan emin olun.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // Both call-log permissions are required, but either contacts permission satisfies the
        // last term. READ_CALL_LOG, WRITE_CALL_LOG and WRITE_CONTACTS match, while READ_CALL_LOG
        // with READ_CONTACTS alone does not.
        if (
            "android.permission.READ_CALL_LOG" in permissionSet &&
            "android.permission.WRITE_CALL_LOG" in permissionSet &&
            (
                "android.permission.READ_CONTACTS" in permissionSet ||
                "android.permission.WRITE_CONTACTS" in permissionSet
            )
        ) {
            findings += SecurityFinding(
                id = "permission_combo_calllog_contacts",
                title = "Call-log and contacts capability combination",
                description = "The APK declares broad call-log capabilities together with contacts access.",
                severity = SecuritySeverity.HIGH,
                confidence = SecurityConfidence.HIGH,
                evidence = "READ_CALL_LOG + WRITE_CALL_LOG + contacts access",
                recommendation = "Uygulamanın iletişim verilerine bu kapsamda erişmesini gerektiren açık bir kullanım amacı olup olmadığını kontrol edin.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // Also true whenever the three-permission rule above matched, so its finding accompanies
        // the CRITICAL one. It carries MEDIUM confidence, where the accessibility rules carry
        // HIGH.
        if (
            "android.permission.SYSTEM_ALERT_WINDOW" in permissionSet &&
            "android.permission.REQUEST_INSTALL_PACKAGES" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_overlay_install",
                title = "Overlay and package-installation capabilities combined",
                description = "The APK declares both overlay capability and the ability to initiate installation of other packages.",
                severity = SecuritySeverity.HIGH,
                confidence = SecurityConfidence.MEDIUM,
                evidence = "SYSTEM_ALERT_WINDOW + REQUEST_INSTALL_PACKAGES",
                recommendation = "Bu iki yeteneğin uygulamanın meşru işleviyle bağlantısını doğrulayın.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // The install permission appears in several rules, so a list holding
        // MANAGE_EXTERNAL_STORAGE, QUERY_ALL_PACKAGES and REQUEST_INSTALL_PACKAGES gets both this
        // finding and the package-visibility one below.
        if (
            "android.permission.MANAGE_EXTERNAL_STORAGE" in permissionSet &&
            "android.permission.REQUEST_INSTALL_PACKAGES" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_storage_install",
                title = "Broad storage and package-installation capabilities",
                description = "The APK declares broad external-storage management together with package-installation capability.",
                severity = SecuritySeverity.HIGH,
                confidence = SecurityConfidence.MEDIUM,
                evidence = "MANAGE_EXTERNAL_STORAGE + REQUEST_INSTALL_PACKAGES",
                recommendation = "Uygulamanın bu geniş yeteneklere ihtiyaç duyduğunu doğrulayın.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // The only two-permission rule rated MEDIUM severity rather than HIGH.
        if (
            "android.permission.QUERY_ALL_PACKAGES" in permissionSet &&
            "android.permission.REQUEST_INSTALL_PACKAGES" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_package_visibility_install",
                title = "Broad package visibility with installation capability",
                description = "The APK declares broad package visibility together with package-installation capability.",
                severity = SecuritySeverity.MEDIUM,
                confidence = SecurityConfidence.MEDIUM,
                evidence = "QUERY_ALL_PACKAGES + REQUEST_INSTALL_PACKAGES",
                recommendation = "Uygulamanın geniş paket görünürlüğü ve kurulum yeteneğini neden kullandığını inceleyin.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // Needs precise location specifically; ACCESS_COARSE_LOCATION in place of
        // ACCESS_FINE_LOCATION does not satisfy it.
        if (
            "android.permission.CAMERA" in permissionSet &&
            "android.permission.RECORD_AUDIO" in permissionSet &&
            "android.permission.ACCESS_FINE_LOCATION" in permissionSet
        ) {
            findings += SecurityFinding(
                id = "permission_combo_camera_audio_location",
                title = "Multiple sensitive sensor capabilities",
                description = "The APK declares camera, microphone, and precise-location capabilities together.",
                severity = SecuritySeverity.MEDIUM,
                confidence = SecurityConfidence.MEDIUM,
                evidence = "CAMERA + RECORD_AUDIO + ACCESS_FINE_LOCATION",
                recommendation = "Bu hassas erişimlerin uygulamanın temel işleviyle uyumlu olduğundan emin olun.",
                category = SecurityFindingCategory.PERMISSION
            )
        }

        // distinctBy keeps the first finding for each id and drops later ones, so if two rules
        // shared an id, only the one earlier in this method would be reported. With distinct ids,
        // every matched rule survives.
        return findings.distinctBy { it.id }
    }
}
