/*
 * Turns a raw APK scan snapshot into what a scan screen shows: one overall tone with its title,
 * caption and advice, three per-area checks, and the ranked list of notes. The summary reads only
 * each note's rank and area. apkSeverityRankV24 and apkNoteV24 build values of exactly that kind:
 * a numeric rank from a severity word, and a readable title, text and area from a raw finding.
 * Ranks of 2 and up count as review-worthy in the summary, so the rank scale and those thresholds
 * must stay in step.
 */
package com.calteria.cyrven.ui.screens.scan

import java.util.Locale

/**
 * Derives the shared flags first, then picks the overall tone and its texts, and finally builds
 * the three checks from the same flags.
 */
internal fun summarizeApkV24(snapshot: ApkSnapshotV24): ApkSummaryV24 {
    // A score outside 0..100 is treated exactly like a missing one, so a privacyScore of 120
    // becomes null, makes the scan incomplete and shows the privacy check as missing.
    val privacy = snapshot.privacyScore?.takeIf { it in 0..100 }
    val behavior = snapshot.behaviorRisk?.takeIf { it in 0..100 }
    val staticRisk = snapshot.staticRisk?.takeIf { it in 0..100 }
    // distinct drops equal notes before sorting, and sortedByDescending is stable, so notes of
    // equal rank keep their incoming order; ranks [1,3,1] become [3,1,1].
    val notes = snapshot.notes
        .distinct()
        .sortedByDescending { note -> note.rank }

    // Any single signal is enough: a suspicious flag, a note of rank 2 or more, privacy under 75,
    // behaviour risk of 40 or more, or static risk of 70 or more; null scores never count.
    val review =
        snapshot.suspicious ||
            notes.any { it.rank >= 2 } ||
            (privacy != null && privacy < 75) ||
            (behavior != null && behavior >= 40) ||
            (staticRisk != null && staticRisk >= 70)

    // privacyReview and codeReview split the same thresholds by area, so a rank-2 note feeds only
    // the check for its own area.
    val privacyReview =
        (privacy != null && privacy < 75) ||
            notes.any { note -> note.rank >= 2 && note.area == ApkAreaV24.PERMISSIONS }

    val codeReview =
        (behavior != null && behavior >= 40) ||
            (staticRisk != null && staticRisk >= 70) ||
            notes.any { note -> note.rank >= 2 && note.area == ApkAreaV24.CODE }

    val threatAvailable = snapshot.threatAvailable

    // Complete only when the snapshot says so, threat data exists, all three scores survived the
    // range check and nothing is listed as missing.
    val complete =
        snapshot.complete &&
            threatAvailable &&
            privacy != null &&
            behavior != null &&
            staticRisk != null &&
            snapshot.missing.isEmpty()

    // Order sets priority: a malicious verdict gives DANGER even on an incomplete scan, and an
    // incomplete scan hides review signals behind UNKNOWN.
    val tone = when {
        snapshot.malicious -> ApkToneV24.DANGER
        !complete -> ApkToneV24.UNKNOWN
        review -> ApkToneV24.ATTENTION
        else -> ApkToneV24.GOOD
    }

    val title = when (tone) {
        ApkToneV24.DANGER -> "ZARARLI"
        ApkToneV24.UNKNOWN -> "Tarama tamamlanamadı"
        ApkToneV24.ATTENTION -> "Dikkat gerektiriyor"
        else -> "Belirgin tehdit bulunmadı"
    }

    val caption = when (tone) {
        // Code-based wording is used when code analysis flagged malware or any evidence line
        // starts with the static-decision prefix; otherwise the verdict is worded as a match
        // against a known malicious record.
        ApkToneV24.DANGER ->
            if (snapshot.codeMaliciousV28 || snapshot.threatEvidence.any { it.startsWith("Karar yöntemi: statik") }) {
                if (complete) "Kod analizinde güçlü bir zararlı davranış örüntüsü bulundu."
                else "Zararlı kod örüntüsü bulundu. Diğer kontrollerin bir kısmı tamamlanamadı."
            } else {
                if (complete) "Bilinen zararlı kayıtla dosya eşleşmesi bulundu."
                else "Zararlı dosya eşleşmesi bulundu. Diğer kontrollerin bir kısmı tamamlanamadı."
            }

        // Searches the raw snapshot notes, not the deduplicated list, and takes the first note
        // with this title; without one, the fallback text depends on the suspicious flag.
        ApkToneV24.UNKNOWN ->
            snapshot.notes.firstOrNull { it.title == "Tarama bilgisi" }?.text
                ?: if (snapshot.suspicious) "Şüpheli işaretler var; tüm kontroller tamamlanamadı."
                else "Bu dosya için eksiksiz bir güvenlik sonucu verilemiyor."

        // Reached only with a complete scan and a non-malicious verdict.
        ApkToneV24.ATTENTION ->
            if (snapshot.suspicious)
                "Şüpheli işaretler bulundu; zararlı olduğu doğrulanmadı."
            else
                "Zararlı olduğu doğrulanmadı. Bazı erişimler veya kod işaretleri inceleme gerektiriyor."

        else ->
            "Tamamlanan kontrollerde belirgin bir tehdit görülmedi."
    }

    val advice = when (tone) {
        ApkToneV24.DANGER -> "Bu APK’yı kurma. Kuruluysa kaldır."
        ApkToneV24.UNKNOWN -> "Sonuca güvenerek kurma; dosyayı yeniden tara."
        ApkToneV24.ATTENTION -> "Kaynağından emin değilsen kurma. Aşağıdaki uyarıları gözden geçir."
        else -> "Kuracaksan kaynağını doğrula ve yalnızca gereken izinleri ver."
    }

    // Each check repeats one condition chain for label and tone; both chains must keep the same
    // order so the text and the tone match.
    val checks = listOf(
        ApkCheckV24(
            title = "Tehdit kontrolü",
            label = when {
                // Unlike the overall tone, suspicious comes before missing threat data here.
                // Because review includes privacy and code signals, this check can show attention
                // even when the threat lookup found nothing.
                snapshot.malicious -> "Zararlı"
                snapshot.suspicious -> "Şüpheli"
                !threatAvailable -> "Eksik"
                review -> "İnceleme öneriliyor"
                else -> "Belirgin tespit yok"
            },
            tone = when {
                snapshot.malicious -> ApkToneV24.DANGER
                snapshot.suspicious -> ApkToneV24.ATTENTION
                !threatAvailable -> ApkToneV24.UNKNOWN
                review -> ApkToneV24.ATTENTION
                else -> ApkToneV24.GOOD
            }
        ),
        ApkCheckV24(
            title = "Gizlilik ve izinler",
            label = when {
                // A null privacy score, including one rejected by the range check, shows as
                // missing before any review signal is considered.
                privacy == null -> "Eksik"
                privacyReview -> "Gözden geçir"
                else -> "Düşük risk"
            },
            tone = when {
                privacy == null -> ApkToneV24.UNKNOWN
                privacyReview -> ApkToneV24.ATTENTION
                else -> ApkToneV24.GOOD
            }
        ),
        ApkCheckV24(
            title = "Uygulama kodu",
            label = when {
                // A malicious-code flag outranks missing data, so this check can be DANGER while
                // the scores are null.
                snapshot.codeMaliciousV28 -> "Zararlı kod tespit edildi"
                // Only a missing entry equal to "Uygulama kodu" marks this check as missing; other
                // missing entries affect only overall completeness.
                behavior == null || staticRisk == null || snapshot.missing.contains("Uygulama kodu") -> "Eksik"
                codeReview -> "Gözden geçir"
                else -> "Düşük risk"
            },
            tone = when {
                snapshot.codeMaliciousV28 -> ApkToneV24.DANGER
                behavior == null || staticRisk == null || snapshot.missing.contains("Uygulama kodu") -> ApkToneV24.UNKNOWN
                codeReview -> ApkToneV24.ATTENTION
                else -> ApkToneV24.GOOD
            }
        )
    )

    return ApkSummaryV24(
        title = title,
        caption = caption,
        advice = advice,
        tone = tone,
        checks = checks,
        notes = notes
    )
}

/**
 * Matches case-insensitively with Locale.ROOT, so results do not depend on device language. Any
 * unrecognised value ranks 2, the same as MEDIUM, which alone triggers review in summarizeApkV24:
 * "high" gives 3 and "unknown" gives 2.
 */
internal fun apkSeverityRankV24(value: String): Int =
    when (value.uppercase(Locale.ROOT)) {
        "CRITICAL" -> 4
        "HIGH", "DANGEROUS" -> 3
        "MEDIUM", "MODERATE" -> 2
        "LOW" -> 1
        "INFO", "SAFE", "NONE" -> 0
        else -> 2
    }

/**
 * Maps a raw finding to a readable note by keyword; the rank passes through unchanged, with no
 * range check.
 */
internal fun apkNoteV24(raw: String, rank: Int): ApkNoteV24 {
    // Lowercasing with Locale.ROOT lets the keywords match permission constants written in upper
    // case.
    val text = raw.lowercase(Locale.ROOT)

    // The first matching branch wins, so specific keys come before broad ones, such as "send_sms"
    // before plain "sms". Matching is by substring: "android.permission.RECEIVE_BOOT_COMPLETED"
    // lowercases to text that matches none of the earlier keys and lands in the boot branch.
    // Unmatched text gets a generic review title.
    val readable = when {
        "accessibility" in text || "erişilebilirlik" in text ->
            "Erişim: ekran kontrolü" to "Ekrandaki içerikle etkileşim kurabilir. Yalnızca güvendiğin uygulamalara izin ver."
        "system_alert_window" in text || "overlay" in text ->
            "Erişim: diğer uygulamaların üzeri" to "Diğer uygulamaların üstünde içerik gösterebilir."
        "send_sms" in text || "sms sending" in text ->
            "Erişim: SMS gönderme" to "Mesaj gönderebilir; ücretli işlemlere yol açabilir."
        "read_sms" in text || "receive_sms" in text || "sms" in text ->
            "Erişim: mesajlar" to "SMS mesajlarına erişebilir."
        "contacts" in text || "rehber" in text ->
            "Erişim: kişiler" to "Kişi listene erişebilir."
        "location" in text || "konum" in text ->
            "Erişim: konum" to "Konum bilgini kullanabilir."
        "record_audio" in text || "microphone" in text || "mikrofon" in text ->
            "Erişim: mikrofon" to "Mikrofondan ses kaydı alabilir."
        "camera" in text || "kamera" in text ->
            "Erişim: kamera" to "Kamerayı kullanabilir."
        "call_log" in text || "read_phone" in text ->
            "Erişim: telefon bilgileri" to "Arama geçmişine veya telefon bilgilerine erişebilir."
        "storage" in text || "media_" in text || "depolama" in text ->
            "Erişim: dosyalar" to "Cihazdaki dosyalara veya medya içeriklerine erişebilir."
        "device-admin" in text || "device_admin" in text || "cihaz yönetic" in text ->
            "Erişim: cihaz yönetimi" to "Cihaz yönetimi yetkileri kullanabilir."
        "install_packages" in text || "package-install" in text ->
            "Uygulama yükleme" to "Başka uygulamalar yüklemek için işlem başlatabilir."
        "boot" in text || "açılış" in text ->
            "Açılışta çalışabilir" to "Telefon açıldığında arka planda başlatılabilir."
        "debug" in text || "hata ayıkla" in text ->
            "Geliştirici ayarı açık" to "Hata ayıklama açık; yayın sürümünde beklenmeyen bir ayar olabilir."
        "target sdk" in text || "eski android" in text ->
            "Eski güvenlik hedefi" to "Yeni Android güvenlik korumalarının bir kısmını kullanmayabilir."
        "exported" in text || "dışa açık" in text ->
            "Dışarıdan erişilebilir bileşen" to "Bazı işlevlere başka uygulamalar erişebilir."
        "cleartext" in text || "şifresiz" in text ->
            "Şifresiz bağlantı izni" to "Bazı bağlantılarda veri şifrelenmeden aktarılabilir."
        "root" in text || "/system/bin/su" in text ->
            "Geniş sistem yetkisi işareti" to "Kodda sistem yetkileriyle ilgili işaretler bulundu; kullanım amacı doğrulanmadı."
        "dynamic" in text || "dex loading" in text || "classloader" in text ->
            "Sonradan kod yükleme" to "Kodda ek yazılım yükleme işareti var; tek başına zararlılık kanıtı değildir."
        "command" in text || "runtime.exec" in text || "shell" in text ->
            "Sistem komutu işareti" to "Kodda sistem komutlarıyla ilgili işaretler var; çalıştırıldığı doğrulanmadı."
        else ->
            "Ek güvenlik uyarısı" to "Analiz bu öğenin gözden geçirilmesini öneriyor."
    }

    // The area comes from the chosen title text, so renaming a title can move a note between the
    // permissions and code checks; the fallback title lands in CODE.
    val area = if (
        readable.first.startsWith("Erişim:") ||
        readable.first in setOf("Açılışta çalışabilir", "Uygulama yükleme")
    ) {
        ApkAreaV24.PERMISSIONS
    } else {
        ApkAreaV24.CODE
    }

    return ApkNoteV24(readable.first, readable.second, rank, area)
}
