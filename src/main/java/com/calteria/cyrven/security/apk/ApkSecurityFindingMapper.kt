/*
 * Turns parsed APK metadata into APK-category security findings from three independent checks: the
 * debuggable flag, a missing version name and a target SDK below 26. Checks run in a fixed order
 * and each adds at most one finding, so the list holds zero to three entries in that order. When
 * no check matches, the list is empty.
 */
package com.calteria.cyrven.security.apk

import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.domain.model.SecuritySeverity

class ApkSecurityFindingMapper {

    fun map(
        metadata: ApkMetadata
    ): List<SecurityFinding> {

        val findings = mutableListOf<SecurityFinding>()

        if (metadata.isDebuggable) {

            findings += SecurityFinding(
                "apk-debuggable",
                "Debuggable APK",
                "APK, Android tarafından debug yapılabilir şekilde işaretlenmiş.",
                SecuritySeverity.MEDIUM,
                SecurityConfidence.HIGH,
                "ApplicationInfo.FLAG_DEBUGGABLE",
                "Bu işaretin üretim sürümünde neden etkin olduğunu ve APK'nın güvenilir kaynaktan geldiğini doğrula.",
                true,
                SecurityFindingCategory.APK
            )
        }

        // isNullOrBlank treats null, an empty name and a whitespace-only name the same, so each
        // raises this finding.
        if (metadata.versionName.isNullOrBlank()) {

            findings += SecurityFinding(
                "apk-version-missing",
                "Version bilgisi bulunamadı",
                "APK için kullanıcıya gösterilen version name bilgisi bulunamadı.",
                SecuritySeverity.LOW,
                SecurityConfidence.MEDIUM,
                "versionName boş veya null",
                "APK'nın bütünlüğünü ve üretim sürecini doğrula.",
                true,
                SecurityFindingCategory.APK
            )
        }

        // Strict less-than: target SDK 25 raises the finding and 26 does not. The actual value is
        // embedded in the evidence text.
        if (metadata.targetSdk < 26) {

            findings += SecurityFinding(
                "apk-very-old-target-sdk",
                "Çok eski target SDK",
                "APK çok eski bir Android hedef sürümü için derlenmiş.",
                SecuritySeverity.MEDIUM,
                SecurityConfidence.HIGH,
                "Target SDK: ${metadata.targetSdk}",
                "Uygulamanın eski Android güvenlik davranışlarına bağımlı olup olmadığını kontrol et.",
                true,
                SecurityFindingCategory.APK
            )
        }

        return findings
    }
}
