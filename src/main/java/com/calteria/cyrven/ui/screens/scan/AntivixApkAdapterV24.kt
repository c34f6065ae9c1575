/*
 * Turns a ScanUiState into one ApkSnapshotV24 for display. It derives the phase from the running
 * flags and from whether any file data or error exists. It picks one threat result and lists the
 * check areas whose results are absent or invalid. It also gathers ranked notes from errors,
 * permissions, findings, behaviour, rules and privacy; notes sharing a title keep only their
 * highest rank, and all are sorted highest rank first.
 */
package com.calteria.cyrven.ui.screens.scan

import com.calteria.cyrven.security.apk.AntivixApkVerdictV25

internal fun apkSnapshotV24(s: ScanUiState): ApkSnapshotV24 = with(s) {
    // Any active step makes the phase RUNNING even when results already exist, because the phase
    // check tests this before the selected flag.
    val running = isHashing || isScanning || isApkScanning || isBehaviorAnalyzing
    val selected = selectedFileUri != null || fileMetadata != null || apkMetadata != null ||
        analysisResult != null || apkDeepStaticScanResult != null || localThreatDetection != null ||
        apkErrorMessage != null || errorMessage != null || behaviorErrorMessage != null
    // Null when there is no deep static result; whether it is null also sets codeMaliciousV28.
    val staticThreat = apkDeepStaticScanResult?.let {
        AntivixApkVerdictV25.behaviorDetectionV28(fileMetadata?.sha256, it)
    }
    // A malicious local detection wins first, then the static verdict, then any local detection;
    // for example, a clean local result plus a static verdict gives the static verdict.
    val threat = localThreatDetection.takeIf { it?.malicious == true } ?: staticThreat ?: localThreatDetection
    val behavior = behaviorAnalysisResult
    val deep = apkDeepStaticScanResult
    // A null riskScore or staticRiskScore fails the in 0..100 check, so this is false until both
    // scores exist and the deep scan finished without error.
    val behaviorValid = behaviorErrorMessage == null && behavior?.riskScore in 0..100 &&
        deep?.scanned == true && deep.errorMessage == null &&
        deep.staticRiskScore in 0..100

    // Each label names an area without usable results; complete is true only when this list is
    // empty.
    val missing = buildList {
        if (errorMessage != null || fileMetadata?.sha256.isNullOrBlank() || analysisResult == null) add("Dosya kontrolü")
        if (apkErrorMessage != null || apkMetadata == null || apkManifestInfo == null) add("APK yapısı")
        if (threat == null) add("Tehdit kontrolü")
        // A null privacy score also counts as missing, since null !in 0..100 is true.
        if (privacyScoreResult?.score !in 0..100) add("Gizlilik ve izinler")
        if (!behaviorValid) add("Uygulama kodu")
    }

    // The first non-null error, taken in the order deep, APK, behaviour, general, becomes a rank 1
    // note. Text after the first ": " is kept, or all of it if that delimiter is absent, capped at
    // 160 characters. On duplicate titles, a tie in rank keeps the earlier note.
    val notes = buildList {
        (deep?.errorMessage ?: apkErrorMessage ?: behaviorErrorMessage ?: errorMessage)
            ?.removePrefix("Tarama eksik: ")?.substringAfter(": ")?.take(160)
            ?.let { add(ApkNoteV24("Tarama bilgisi", it, 1)) }
        permissionAssessments.forEach { item ->
            val rank = apkSeverityRankV24(item.riskLevel.toString())
            // Only items ranked 2 or higher become notes.
            if (rank >= 2) add(apkNoteV24(item.permission, rank).copy(area = ApkAreaV24.PERMISSIONS))
        }
        analysisResult?.findings.orEmpty().forEach { finding ->
            val rank = apkSeverityRankV24(finding.severity.toString())
            if (rank >= 2) add(apkNoteV24(finding.title + " " + finding.description, rank))
        }
        // A missing behaviour result counts as 0, so it adds no note.
        if ((behavior?.riskScore ?: 0) >= 40) {
            add(
                ApkNoteV24(
                    "Davranış işaretleri",
                    "Kodda dikkat gerektiren davranış işaretleri bulundu; çalıştırıldığı doğrulanmadı.",
                    2,
                )
            )
        }
        // At most three rules scoring 55 or more are used, in list order; for example, a score of
        // 70 gives rank 2 and 85 gives rank 3.
        deep?.rules.orEmpty().filter { it.score >= 55 }.take(3).forEach { rule ->
            add(ApkNoteV24(rule.title, rule.explanation, if (rule.score >= 80) 3 else 2))
        }
        // A missing privacy score defaults to 100, so no warning is added.
        if ((privacyScoreResult?.score ?: 100) < 75) {
            add(
                ApkNoteV24(
                    "Gizlilik uyarısı",
                    "İstenen erişimler gizlilik açısından dikkat gerektiriyor.",
                    2,
                    ApkAreaV24.PERMISSIONS,
                )
            )
        }
    }
        .groupBy(ApkNoteV24::title)
        .map { (_, grouped) -> grouped.reduce { first, second -> if (first.rank >= second.rank) first else second } }
        .sortedByDescending(ApkNoteV24::rank)

    ApkSnapshotV24(
        phase = when {
            running -> ApkPhaseV24.RUNNING
            selected -> ApkPhaseV24.RESULT
            else -> ApkPhaseV24.IDLE
        },
        stage = apkScanProgressV26?.stage ?: when {
            isHashing -> "Dosya kontrol ediliyor"
            isBehaviorAnalyzing -> "Davranış işaretleri inceleniyor"
            isApkScanning -> "İzinler ve uygulama kodu inceleniyor"
            else -> "Tehditler kontrol ediliyor"
        },
        name = apkMetadata?.appName?.takeIf { it.isNotBlank() } ?: fileMetadata?.name?.takeIf { it.isNotBlank() } ?: "APK dosyası",
        version = apkMetadata?.versionName,
        sizeBytes = fileMetadata?.sizeBytes,
        malicious = threat?.malicious == true,
        suspicious = threat?.suspicious == true,
        threatAvailable = threat != null,
        complete = missing.isEmpty(),
        privacyScore = privacyScoreResult?.score,
        behaviorRisk = behavior?.riskScore,
        staticRisk = deep?.takeIf { it.scanned && it.errorMessage == null }?.staticRiskScore,
        notes = notes,
        missing = missing,
        progressPercent = apkScanProgressV26?.percent,
        threatEvidence = threat?.takeIf { it.malicious }?.evidence.orEmpty(),
        codeMaliciousV28 = staticThreat != null,
    )
}
