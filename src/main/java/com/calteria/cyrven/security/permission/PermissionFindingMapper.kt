/*
 * Turns per-permission assessments into SecurityFindings, in input order, by mapping each risk
 * level to the SecuritySeverity of the same name and skipping those rated SAFE. Every finding gets
 * HIGH confidence, the PERMISSION category, the raw permission string as evidence and a fixed
 * recommendation chosen by risk level.
 */
package com.calteria.cyrven.security.permission

import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.domain.model.SecuritySeverity

/**
 * Maps permission assessments into normalized security findings.
 */
class PermissionFindingMapper {
    /**
     * Does not deduplicate. The id is built from the permission string, so an input listing the
     * same permission twice produces two findings with the same id, such as
     * permission-android.permission.CAMERA.
     */
    fun map(assessments: List<PermissionAssessment>): List<SecurityFinding> {
        return assessments.mapNotNull { assessment ->
            val severity = when (assessment.riskLevel) {
                PermissionRiskLevel.SAFE -> SecuritySeverity.SAFE
                PermissionRiskLevel.LOW -> SecuritySeverity.LOW
                PermissionRiskLevel.MEDIUM -> SecuritySeverity.MEDIUM
                PermissionRiskLevel.HIGH -> SecuritySeverity.HIGH
                PermissionRiskLevel.UNKNOWN -> SecuritySeverity.UNKNOWN
            }

            // A SAFE assessment becomes null and mapNotNull drops it, so the ones
            // PermissionIntelligenceAnalyzer rates SAFE, such as VIBRATE, leave no finding, while
            // UNKNOWN ones are kept with UNKNOWN severity.
            if (severity == SecuritySeverity.SAFE) {
                null
            } else {
                SecurityFinding(
                    id = "permission-${assessment.permission}",
                    title = "${assessment.displayName} permission",
                    description = assessment.description,
                    severity = severity,
                    confidence = SecurityConfidence.HIGH,
                    evidence = assessment.permission,
                    recommendation = recommendationFor(assessment.riskLevel),
                    category = SecurityFindingCategory.PERMISSION
                )
            }
        }
    }

    private fun recommendationFor(riskLevel: PermissionRiskLevel): String {
        // The when is exhaustive over the enum, so adding a PermissionRiskLevel value fails
        // compilation here and in map until both are extended.
        return when (riskLevel) {
            PermissionRiskLevel.SAFE -> "Ek bir işlem gerekmiyor."
            PermissionRiskLevel.LOW -> "Bu iznin uygulamanın işlevselliğiyle ilişkili olup olmadığını doğrula."
            PermissionRiskLevel.MEDIUM -> "Bu izin için uygulamanın kullanım amacını ve gerekli olup olmadığını kontrol et."
            PermissionRiskLevel.HIGH -> "Bu iznin uygulama tarafından neden istendiğini ve beklenen kullanım senaryosunu doğrula."
            PermissionRiskLevel.UNKNOWN -> "İzin kullanım amacını ve uygulamanın kaynağını ayrıca doğrula."
        }
    }
}
