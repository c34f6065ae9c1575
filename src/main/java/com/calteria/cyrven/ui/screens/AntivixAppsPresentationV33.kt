/*
 * Turns scan results into the Turkish text of the installed-apps screen. It builds a status for
 * each verdict, a summary for the whole screen with counts and progress, up to three readable
 * reasons for each assessment, and access groups from granted permissions. appReasonsV33 uses two
 * paths. When the quick-scan or engine basis marker is present, it reads the "Özet: " summaries.
 * Otherwise it matches keywords in the raw evidence. Every function is pure and derives its output
 * only from its argument.
 */
package com.calteria.cyrven.ui.screens

/**
 * The when expression has no else branch, so the compiler requires a branch for every
 * ThreatVerdict. A new verdict will not compile until it gets its texts and tone here.
 */
internal fun appStatusV33(verdict: ThreatVerdict) = when (verdict) {
    ThreatVerdict.MALICIOUS -> AppStatusV33("ZARARLI", "Zararlı", "Zararlı yazılım göstergesi bulundu.", "Bu uygulamayı kullanma. Kaldırmanı öneririz.", AppToneV33.DANGER)
    ThreatVerdict.SUSPICIOUS -> AppStatusV33("İnceleme gerekli", "Şüpheli", "Şüpheli güvenlik bulguları var.", "Kaynağından emin değilsen kullanma. İzinlerini gözden geçir.", AppToneV33.REVIEW)
    ThreatVerdict.NO_THREATS_DETECTED -> AppStatusV33("Bilinen tehdit eşleşmesi yok", "Eşleşme yok", "Hızlı kontrolde bilinen tehdit kaydıyla eşleşme bulunmadı.", "Ayrıntılı kontrol için cihaz taramasında Derin taramayı seç.", AppToneV33.CLEAR)
    ThreatVerdict.UNABLE_TO_ANALYZE -> AppStatusV33("Kontrol tamamlanmadı", "Sonuç yok", "Bu uygulama için yeterli sonuç yok.", "Kontrol tamamlanana kadar uygulamayı güvenli kabul etme.", AppToneV33.PENDING)
}

internal fun appsOverviewV33(state: AppsUiState): AppsOverviewV33 {
    val apps = state.apps
    val high = apps.count { it.threatAssessment.verdict == ThreatVerdict.MALICIOUS }
    val review = apps.count { it.threatAssessment.verdict == ThreatVerdict.SUSPICIOUS }
    val incomplete = apps.count { it.threatAssessment.verdict == ThreatVerdict.UNABLE_TO_ANALYZE }
    // An error message forces running to false, even if a loading flag is still set.
    val running = (state.isLoading || state.isIncrementalScanning) && state.errorMessage == null
    // Progress shows only during incremental scanning with a positive total. Completed is clamped
    // to 0..total and multiplied as a Long. For example, 7 of 20 gives 700/20 = 35, and 25 of 20
    // is clamped to 100.
    val percent = if (running && !state.isLoading && state.scanTotal > 0)
        (state.scanCompleted.coerceIn(0, state.scanTotal) * 100L / state.scanTotal).toInt() else null
    val hasErrorState = state.errorMessage != null
    // Branch order sets the priority. Malicious apps win even while a scan runs, then running,
    // suspicious, error, incomplete and an empty list. So an error hides the incomplete count when
    // nothing is malicious or suspicious.
    val (title, subtitle, tone) = when {
        high > 0 -> Triple("$high zararlı uygulama", if (running) "Kontrol sürüyor. Bulunan sonuçları inceleyebilirsin." else "Sonuçları açıp önerilen adımları incele.", AppToneV33.DANGER)
        // The "completed / total" text appears only after the initial load has finished.
        running -> Triple("Hızlı tarama sürüyor", if (!state.isLoading && state.scanTotal > 0) "${state.scanCompleted.coerceIn(0, state.scanTotal)} / ${state.scanTotal} uygulama" else "Uygulamalar hazırlanıyor.", AppToneV33.PENDING)
        // The wording changes to "some checks missing" when there is an error or any incomplete
        // app.
        review > 0 -> Triple("$review uygulama incelenmeli", if (!hasErrorState && incomplete <= 0) "Şüpheli sonuçları açıp gözden geçir." else "Bazı kontroller eksik. Sonuçları incele.", AppToneV33.REVIEW)
        hasErrorState -> Triple("Kontrol tamamlanamadı", "Bazı sonuçlara ulaşılamadı.", AppToneV33.PENDING)
        incomplete > 0 -> Triple("Kontrol eksik", "$incomplete uygulama için sonuç alınamadı.", AppToneV33.PENDING)
        state.apps.isEmpty() -> Triple("Uygulama bulunamadı", "Gösterilecek bir sonuç yok.", AppToneV33.PENDING)
        else -> Triple("Bilinen tehdit eşleşmesi yok", "Hızlı kontrolde bilinen tehdit izi bulunmadı.", AppToneV33.CLEAR)
    }
    return AppsOverviewV33(title, subtitle, tone, apps.size, high, review, incomplete, running, percent)
}

internal fun appReasonsV33(assessment: ThreatAssessment): List<String> {
    // This is the quick-scan and engine path. Only malicious or suspicious verdicts get reasons:
    // "Özet: " lines with the prefix removed, duplicates dropped and at most three kept. When none
    // exist, the fallback text depends on which marker is present.
    if (APPS_QUICK_BASIS_V47 in assessment.detectionBasis || "ANTIVIX_ENGINE_V39" in assessment.detectionBasis) {
        if (assessment.verdict != ThreatVerdict.MALICIOUS && assessment.verdict != ThreatVerdict.SUSPICIOUS) return emptyList()
        return assessment.evidence.filter { it.startsWith("Özet: ") }
            .map { it.removePrefix("Özet: ") }
            .distinct().take(3)
            .ifEmpty { listOf(if (APPS_QUICK_BASIS_V47 in assessment.detectionBasis) "Bilinen tehdit kayıtlarıyla ilişki bulundu." else "İncelenen kodda güvenlik bulgusu var.") }
    }
    // The linked set keeps the order of insertion and drops repeated reasons.
    val reasons = linkedSetOf<String>()
    val verdict = assessment.verdict
    if (verdict == ThreatVerdict.NO_THREATS_DETECTED || verdict == ThreatVerdict.UNABLE_TO_ANALYZE) return emptyList()
    assessment.evidence.forEach { raw ->
        val item = raw.lowercase()
        // Any lowercased line containing one of these negation substrings is skipped and never
        // adds a reason.
        if ("no " in item || "not " in item || "eşleşmedi" in item || "eşleşme yok" in item) return@forEach
        if (verdict == ThreatVerdict.MALICIOUS) {
            // Hash and certificate matches also need a malware word, but the identity-match phrase
            // does not.
            val samplePhrase = "malware" in item || "malicious" in item || "zararlı" in item
            when {
                "verified malware identity match" in item ->
                    reasons += "Kayıtlı bir zararlı yazılımla eşleşiyor."
                samplePhrase && ("hash matched" in item || "sha-256 match" in item || "hash match:" in item) ->
                    reasons += "Uygulama dosyası, bilinen bir zararlı dosyayla eşleşiyor."
                samplePhrase && ("certificate matched" in item || "certificate match:" in item) ->
                    reasons += "Uygulamanın imzası, zararlı yazılım kaydıyla eşleşiyor."
            }
        }
        if (verdict == ThreatVerdict.SUSPICIOUS && "correlated threat indicators" in item) {
            reasons += "Birden fazla şüpheli güvenlik bulgusu birlikte görüldü."
        }
    }
    // When there is a more specific reason, the generic identity sentence is removed. For example,
    // identity plus hash leaves only the hash sentence.
    if (reasons.size > 1) reasons.remove("Kayıtlı bir zararlı yazılımla eşleşiyor.")
    // If no keyword matched, one generic sentence chosen by the verdict is added, so a malicious
    // or suspicious verdict always returns at least one reason.
    if (reasons.isEmpty()) {
        reasons += if (verdict == ThreatVerdict.MALICIOUS) {
            "Tarama motoru uygulamayı zararlı olarak sınıflandırdı."
        } else {
            "Tarama motoru şüpheli güvenlik bulguları belirledi."
        }
    }
    return reasons.take(3)
}

internal fun appAccessV33(granted: List<String>): List<AppAccessV33> {
    // has is true if any given name is granted as a full android.permission name. Two calls joined
    // with && require both permissions.
    fun has(vararg names: String) = names.any { "android.permission.$it" in granted }
    val result = mutableListOf<AppAccessV33>()
    if (has("READ_SMS", "RECEIVE_SMS", "SEND_SMS")) {
        // Receiving alone, for example only RECEIVE_SMS, falls to the incoming-messages text.
        val description = when {
            has("READ_SMS") && has("SEND_SMS") -> "Mesajlarını okuyabilir ve mesaj gönderebilir."
            has("READ_SMS") -> "Mesajlarını okuyabilir."
            has("SEND_SMS") -> "Mesaj gönderebilir."
            else -> "Gelen mesajlara erişebilir."
        }
        result += AppAccessV33("Mesajlar", description)
    }
    if (has("RECORD_AUDIO")) result += AppAccessV33("Mikrofon", "Ses kaydı yapabilir.")
    if (has("CAMERA")) result += AppAccessV33("Kamera", "Kamerayı kullanabilir.")
    // Background location alone adds nothing, because fine or coarse location is required.
    if (has("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION")) result += AppAccessV33("Konum", if (has("ACCESS_BACKGROUND_LOCATION")) "Arka planda da konumuna erişebilir." else "Konumuna erişebilir.")
    // When both permissions are granted, the read wording wins over the write wording.
    if (has("READ_CONTACTS", "WRITE_CONTACTS")) result += AppAccessV33("Kişiler", if (has("READ_CONTACTS")) "Kişiler listeni okuyabilir." else "Kişiler listende değişiklik yapabilir.")
    if (has("READ_CALL_LOG", "WRITE_CALL_LOG")) result += AppAccessV33("Arama geçmişi", if (has("READ_CALL_LOG")) "Arama geçmişini okuyabilir." else "Arama geçmişinde değişiklik yapabilir.")
    if (has("READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO", "READ_EXTERNAL_STORAGE")) result += AppAccessV33("Medya ve dosyalar", "İzin verilen medya veya dosyalara erişebilir.")
    return result
}
