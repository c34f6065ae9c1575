/*
 * Checks a file's metadata (name, reported size, MIME type and extension) and returns its results
 * as a list of findings. analyze runs the checks in a fixed order and adds to one local list. A
 * blank name ends the scan at once; every other check runs and may add its own finding.
 * extractExtension supplies the lowercase extension used by both the MIME comparison and the
 * executable check. The returned list is never empty.
 */
package com.calteria.cyrven.security.file

import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecurityFindingCategory
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.engine.SecurityAnalyzer

class FileScanner : SecurityAnalyzer {

    override fun getName(): String = "File Scanner"

    /**
     * Each call builds a fresh list, so calls share no state, and findings keep the order the
     * checks add them; e.g. "setup.EXE" with a null MIME type yields mime-type-unknown, then
     * windows-executable-file.
     */
    override suspend fun analyze(target: AnalysisTarget): List<SecurityFinding> {
        val findings = mutableListOf<SecurityFinding>()
        val fileName = target.name
        val mimeType = target.mimeType

        // A name that is empty or only whitespace returns just this finding and skips all later
        // checks, the SAFE fallback included.
        if (fileName.isBlank()) {
            findings += SecurityFinding(
                id = "file-name-missing",
                title = "Dosya adı bulunamadı",
                description = "Analiz edilen dosyanın geçerli bir adı bulunamadı.",
                severity = SecuritySeverity.UNKNOWN,
                category = SecurityFindingCategory.FILE,
                confidence = SecurityConfidence.HIGH,
                recommendation = "Dosyanın kaynağını ve bütünlüğünü doğrula.",
            )
            return findings
        }

        // A null size counts as unknown and is not flagged; only a negative size is, and the scan
        // carries on after it.
        if (target.sizeBytes != null && target.sizeBytes < 0) {
            findings += SecurityFinding(
                id = "invalid-file-size",
                title = "Geçersiz dosya boyutu",
                description = "Dosya boyutu geçersiz bir değer olarak bildirildi.",
                severity = SecuritySeverity.UNKNOWN,
                category = SecurityFindingCategory.FILE,
                confidence = SecurityConfidence.HIGH,
                recommendation = "Dosyanın tekrar seçilmesini dene.",
            )
        }

        if (mimeType == null) {
            findings += SecurityFinding(
                id = "mime-type-unknown",
                title = "Dosya türü doğrulanamadı",
                description = "Sistem dosyanın MIME türünü belirleyemedi.",
                severity = SecuritySeverity.LOW,
                category = SecurityFindingCategory.FILE,
                confidence = SecurityConfidence.HIGH,
                recommendation = "Dosyanın uzantısını ve kaynağını doğrula.",
            )
        }

        // Null when the name has no dot or ends with one, and then neither the mismatch check nor
        // the executable check adds anything.
        val extension = extractExtension(fileName)

        if (extension != null && mimeType != null) {
            val expectedMimeTypes = expectedMimeTypesForExtension(extension)
            // An empty expected set means the extension is not in the table, so unknown extensions
            // never count as a mismatch; the MIME match is exact and case-sensitive, e.g.
            // "report.pdf" reported as "text/plain" is flagged.
            if (expectedMimeTypes.isNotEmpty() && mimeType !in expectedMimeTypes) {
                findings += SecurityFinding(
                    id = "extension-mime-mismatch",
                    title = "Dosya uzantısı ve MIME türü uyuşmuyor",
                    description = "Dosyanın uzantısı ile sistem tarafından bildirilen MIME türü arasında uyumsuzluk tespit edildi.",
                    severity = SecuritySeverity.MEDIUM,
                    category = SecurityFindingCategory.FILE,
                    confidence = SecurityConfidence.MEDIUM,
                    evidence = "Uzantı: .$extension, MIME: $mimeType",
                    recommendation = "Dosyanın gerçek kaynağını doğrula ve dosyayı güvenilir bir kaynaktan yeniden edin.",
                )
            }
        }

        // A null extension matches no branch; because the extension was lowercased, "RUN.BAT" is
        // caught too.
        when (extension) {
            "exe", "bat", "scr" -> {
                findings += SecurityFinding(
                    id = "windows-executable-file",
                    title = "",
                    description = "Dosyanın uzantısı Windows ortamlarında yürütülebilir veya komut dosyası olarak kullanılabilen bir dosya türüne işaret ediyor.",
                    severity = SecuritySeverity.LOW,
                    category = SecurityFindingCategory.FILE,
                    confidence = SecurityConfidence.HIGH,
                    evidence = "Uzantı: .$extension",
                    recommendation = "Kaynağı doğrulanmamış yürütülebilir dosyaları açmadan önce dikkatli ol.",
                )
            }
        }

        // Reached with an empty list only when none of the checks above added a finding.
        if (findings.isEmpty()) {
            findings += SecurityFinding(
                id = "file-basic-check-safe",
                title = "Temel dosya kontrolleri temiz",
                description = "Dosyanın temel metadata kontrollerinde şüpheli bir durum tespit edilmedi.",
                severity = SecuritySeverity.SAFE,
                category = SecurityFindingCategory.FILE,
                confidence = SecurityConfidence.MEDIUM,
                recommendation = "Daha ayrıntılı analizlerle kontrolü sürdür.",
            )
        }

        return findings
    }

    /**
     * Trims the name and takes the text after its last dot, lowercased: "archive.tar.GZ" gives
     * "gz", ".bashrc" gives "bashrc", and "name." or "name" give null.
     */
    private fun extractExtension(fileName: String): String? {
        val cleanName = fileName.trim()
        val lastDotIndex = cleanName.lastIndexOf('.')

        if (lastDotIndex < 0 || lastDotIndex == cleanName.lastIndex) {
            return null
        }

        return cleanName
            .substring(startIndex = lastDotIndex + 1)
            .lowercase()
    }

    /**
     * Maps a lowercase extension to the MIME types it may be reported with, and apk also accepts
     * the zip type; an unlisted extension gives an empty set, which analyze treats as no
     * expectation.
     */
    private fun expectedMimeTypesForExtension(extension: String): Set<String> {
        return when (extension) {
            "apk" -> setOf("application/vnd.android.package-archive", "application/zip")
            "jpg", "jpeg" -> setOf("image/jpeg")
            "png" -> setOf("image/png")
            "gif" -> setOf("image/gif")
            "webp" -> setOf("")
            "pdf" -> setOf("application/pdf")
            "txt" -> setOf("text/plain")
            "json" -> setOf("application/json", "text/json")
            "xml" -> setOf("application/xml", "text/xml")
            "html", "htm" -> setOf("text/html")
            else -> emptySet()
        }
    }
}
