/*
 * Turns optional scores and counts into a checkup result: each non-null input that drives an item
 * adds one entry with a status, a 0–100 score and a description, and null inputs add nothing.
 * Score inputs are clamped and banded at 85 and 60, the behavior risk score is banded at 20 and 50
 * and then inverted, and the permission count maps to fixed scores. evaluate averages the item
 * scores and lets any risk, then any warning, set the overall status.
 */
package com.calteria.cyrven.security.checkup

class SecurityCheckupEngine {

    /**
     * Every parameter defaults to null, so a call with no arguments returns the NOT_ANALYZED
     * result with score 0. behaviorSignalCount only adds evidence to the behavior item, and it is
     * ignored when behaviorScore is null.
     */
    fun evaluate(
        securityScore: Int? = null,
        privacyScore: Int? = null,
        devicePrivacyScore: Int? = null,
        behaviorScore: Int? = null,
        permissionFindingCount: Int? = null,
        behaviorSignalCount: Int? = null
    ): SecurityCheckupResult {
        // Each evaluator appends at most one item, so the list holds zero to five items, in the
        // order of the calls below.
        val items = mutableListOf<SecurityCheckupItem>()

        evaluateSecurityScore(securityScore, items)
        evaluatePrivacyScore(privacyScore, items)
        evaluateDevicePrivacy(devicePrivacyScore, items)
        evaluateBehavior(behaviorScore, behaviorSignalCount, items)
        evaluatePermissions(permissionFindingCount, items)

        // Reached only when all five item-producing inputs are null; a lone behaviorSignalCount
        // still lands here.
        if (items.isEmpty()) {
            return SecurityCheckupResult(
                overallStatus = CheckupStatus.NOT_ANALYZED,
                overallScore = 0,
                items = emptyList(),
                warningCount = 0,
                riskCount = 0
            )
        }

        val analyzedScores = items.mapNotNull { it.score }
        val overallScore = if (analyzedScores.isNotEmpty()) {
            // average() yields a Double and toInt() truncates, so scores 80 and 65 give 72.5 and
            // then 72; the clamp keeps the result within 0–100.
            analyzedScores.average().toInt().coerceIn(0, 100)
        } else {
            0
        }

        val warningCount = items.count { it.status == CheckupStatus.WARNING }
        val riskCount = items.count { it.status == CheckupStatus.RISK }

        // The order matters: one RISK item outweighs any number of WARNING or PASSED items, and a
        // single WARNING outweighs PASSED ones; for example, items PASSED, WARNING and RISK give
        // RISK.
        val overallStatus = when {
            riskCount > 0 -> CheckupStatus.RISK
            warningCount > 0 -> CheckupStatus.WARNING
            items.all { it.status == CheckupStatus.NOT_ANALYZED } -> CheckupStatus.NOT_ANALYZED
            else -> CheckupStatus.PASSED
        }

        return SecurityCheckupResult(
            overallStatus = overallStatus,
            overallScore = overallScore,
            items = items,
            warningCount = warningCount,
            riskCount = riskCount
        )
    }

    private fun evaluateSecurityScore(score: Int?, items: MutableList<SecurityCheckupItem>) {
        if (score == null) return
        // Out-of-range input is clamped before banding, so 120 is treated as 100 and −5 as 0, and
        // the item stores the clamped value.
        val safeScore = score.coerceIn(0, 100)
        // Bands: 85–100 passes, 60–84 warns and 0–59 is a risk; for example, 84 gives WARNING.
        val status = when {
            safeScore >= 85 -> CheckupStatus.PASSED
            safeScore >= 60 -> CheckupStatus.WARNING
            else -> CheckupStatus.RISK
        }
        val description = when (status) {
            CheckupStatus.PASSED -> "Genel güvenlik skoru iyi seviyede."
            CheckupStatus.WARNING -> "Genel güvenlik skorunda dikkat edilmesi gereken noktalar bulunuyor."
            CheckupStatus.RISK -> "Genel güvenlik skoru yüksek risk seviyesine işaret ediyor."
            CheckupStatus.NOT_ANALYZED -> "Genel güvenlik skoru analiz edilmedi."
        }
        items.add(
            SecurityCheckupItem(
                id = "security_score",
                title = "Security Score",
                description = description,
                status = status,
                score = safeScore
            )
        )
    }

    private fun evaluatePrivacyScore(score: Int?, items: MutableList<SecurityCheckupItem>) {
        if (score == null) return
        // Uses the same clamp and 85/60 bands as the security score, so a privacy score of 60 is a
        // WARNING and 59 is a RISK.
        val safeScore = score.coerceIn(0, 100)
        val status = when {
            safeScore >= 85 -> CheckupStatus.PASSED
            safeScore >= 60 -> CheckupStatus.WARNING
            else -> CheckupStatus.RISK
        }
        val description = when (status) {
            CheckupStatus.PASSED -> "Uygulamanın gizlilik profili düşük risk seviyesinde."
            CheckupStatus.WARNING -> "Uygulama bazı hassas verilere erişim gerektiriyor."
            CheckupStatus.RISK -> "Uygulamanın gizlilik profili yüksek hassasiyet içeriyor."
            CheckupStatus.NOT_ANALYZED -> "Gizlilik analizi yapılmadı."
        }
        items.add(
            SecurityCheckupItem(
                id = "privacy_score",
                title = "Privacy Analysis",
                description = description,
                status = status,
                score = safeScore
            )
        )
    }

    private fun evaluateDevicePrivacy(score: Int?, items: MutableList<SecurityCheckupItem>) {
        if (score == null) return
        val safeScore = score.coerceIn(0, 100)
        val status = when {
            safeScore >= 85 -> CheckupStatus.PASSED
            safeScore >= 60 -> CheckupStatus.WARNING
            else -> CheckupStatus.RISK
        }
        val description = when (status) {
            CheckupStatus.PASSED -> "Cihazdaki görünür uygulamaların gizlilik profili genel olarak iyi."
            CheckupStatus.WARNING -> "Cihazda dikkat edilmesi gereken bazı gizlilik göstergeleri bulunuyor."
            CheckupStatus.RISK -> "Cihazda yüksek hassasiyetli gizlilik erişimleri tespit edildi."
            CheckupStatus.NOT_ANALYZED -> "Cihaz gizlilik analizi yapılmadı."
        }
        items.add(
            SecurityCheckupItem(
                id = "device_privacy",
                title = "Device Privacy",
                description = description,
                status = status,
                score = safeScore
            )
        )
    }

    private fun evaluateBehavior(
        riskScore: Int?,
        signalCount: Int?,
        items: MutableList<SecurityCheckupItem>
    ) {
        if (riskScore == null) return
        // Here a higher input means more risk, so the bands run the other way: 0–20 passes, 21–50
        // warns and 51–100 is a risk.
        val safeRiskScore = riskScore.coerceIn(0, 100)
        val status = when {
            safeRiskScore <= 20 -> CheckupStatus.PASSED
            safeRiskScore <= 50 -> CheckupStatus.WARNING
            else -> CheckupStatus.RISK
        }
        val description = when (status) {
            CheckupStatus.PASSED -> "Statik davranış göstergelerinde önemli bir risk sinyali bulunmadı."
            CheckupStatus.WARNING -> "Statik davranış analizinde bazı dikkat çekici göstergeler bulundu."
            CheckupStatus.RISK -> "Statik davranış analizinde yüksek riskli göstergeler bulundu."
            CheckupStatus.NOT_ANALYZED -> "Davranış analizi yapılmadı."
        }
        // Stored as 100 minus the risk so that this item averages in the same direction as the
        // others; for example, risk 30 gives a WARNING item with score 70.
        val checkupScore = (100 - safeRiskScore).coerceIn(0, 100)
        items.add(
            SecurityCheckupItem(
                id = "behavior_analysis",
                title = "Behavior Analysis",
                description = description,
                status = status,
                score = checkupScore,
                evidence = signalCount?.let { "$it davranış sinyali" }
            )
        )
    }

    private fun evaluatePermissions(findingCount: Int?, items: MutableList<SecurityCheckupItem>) {
        if (findingCount == null) return
        // The count is used as given, without clamping: zero passes, one or two warn, and three or
        // more is a risk.
        val status = when {
            findingCount == 0 -> CheckupStatus.PASSED
            findingCount <= 2 -> CheckupStatus.WARNING
            else -> CheckupStatus.RISK
        }
        val description = when (status) {
            CheckupStatus.PASSED -> "İzin analizinde önemli bir risk göstergesi bulunmadı."
            CheckupStatus.WARNING -> "Bazı izinler kullanıcı açısından dikkat gerektirebilir."
            CheckupStatus.RISK -> "Birden fazla hassas veya riskli izin göstergesi tespit edildi."
            CheckupStatus.NOT_ANALYZED -> "İzin analizi yapılmadı."
        }
        // Fixed scores cover 0–2 findings; after that, 15 points come off per finding, with a
        // floor of 0: 3 gives 55, 6 gives 10, and 7 or more gives 0.
        val score = when {
            findingCount == 0 -> 100
            findingCount == 1 -> 80
            findingCount == 2 -> 65
            else -> (100 - (findingCount * 15)).coerceIn(0, 60)
        }
        // Unlike the behavior item, evidence is always set here, as the count followed by a fixed
        // label.
        items.add(
            SecurityCheckupItem(
                id = "permissions",
                title = "Permission Intelligence",
                description = description,
                status = status,
                score = score,
                evidence = "$findingCount izin bulgusu"
            )
        )
    }
}
