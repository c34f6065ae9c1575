/*
 * Scans a file by first running the security engine on its name, MIME type and size, then reading
 * its content through a caller-supplied stream to compare the detected signature with the
 * extension in the file name. Any finding from that comparison is appended to the engine's
 * findings, and the score is computed from the merged result, so signature findings affect the
 * score. Any error other than cancellation, from the engine, the stream or the scoring, turns into
 * a failed result.
 */
package com.calteria.cyrven.security.file

import com.calteria.cyrven.domain.model.AnalysisStatus
import com.calteria.cyrven.domain.model.AnalysisTarget
import com.calteria.cyrven.domain.model.SecurityAnalysisResult
import com.calteria.cyrven.domain.model.SecurityConfidence
import com.calteria.cyrven.domain.model.SecurityFinding
import com.calteria.cyrven.domain.model.SecuritySeverity
import com.calteria.cyrven.security.engine.SecurityAnalyzer
import com.calteria.cyrven.security.engine.SecurityEngine
import com.calteria.cyrven.security.risk.RiskLevel
import com.calteria.cyrven.security.score.SecurityScoreCalculator
import com.calteria.cyrven.security.score.SecurityScoreResult
import com.calteria.cyrven.security.score.SecurityScoreService
import java.io.InputStream
import kotlin.coroutines.cancellation.CancellationException

class FileScanService {

    /**
     * Only one analyzer is registered, and each service instance builds its own engine, score
     * service and detector.
     */
    private val analyzers: List<SecurityAnalyzer> = listOf(FileScanner())

    private val securityEngine = SecurityEngine(
        analyzers = analyzers
    )

    private val scoreService = SecurityScoreService(
        scoreCalculator = SecurityScoreCalculator()
    )

    private val signatureDetector = FileSignatureDetector()

    /**
     * openInputStream is called at most once, after the engine runs. Cancellation is rethrown; any other exception gives FAILED
     * with score 0 and UNKNOWN risk.
     */
    suspend fun scan(metadata: FileMetadata, openInputStream: () -> InputStream?): FileScanResult {
        // A missing name becomes "Unknown" only for the target. The extension check still receives
        // the raw metadata name, so a null name yields no extension there.
        val target = AnalysisTarget(
            name = metadata.name ?: "Unknown",
            mimeType = metadata.mimeType,
            sizeBytes = metadata.sizeBytes
        )
        
        return try {
            val analysisResult = securityEngine.analyze(target)
            val signatureFindings = detectSignatureFindings(metadata, openInputStream)
            // A FAILED status from the engine is kept. Any other status is replaced by COMPLETED.
            val resultWithSignature = analysisResult.copy(
                findings = analysisResult.findings + signatureFindings,
                status = if (analysisResult.status == AnalysisStatus.FAILED) {
                    AnalysisStatus.FAILED
                } else {
                    AnalysisStatus.COMPLETED
                }
            )
            val scoreResult = scoreService.calculate(resultWithSignature)

            FileScanResult(
                analysisResult = resultWithSignature,
                scoreResult = scoreResult
            )
        } catch (e: CancellationException) {
            // Rethrowing here keeps coroutine cancellation from being caught by the generic
            // handler below and reported as a failed scan.
            throw e
        } catch (e: Exception) {
            // Findings the engine already produced are dropped, for example when the stream or
            // detector throws after the engine has run.
            val failedAnalysisResult = SecurityAnalysisResult(
                target = target,
                findings = emptyList(),
                status = AnalysisStatus.FAILED
            )

            FileScanResult(
                analysisResult = failedAnalysisResult,
                scoreResult = SecurityScoreResult(
                    score = 0,
                    riskLevel = RiskLevel.UNKNOWN
                )
            )
        }
    }

    private fun detectSignatureFindings(
        metadata: FileMetadata,
        openInputStream: () -> InputStream?
    ): List<SecurityFinding> {
        // A null stream or a null detection result means no signature findings. `use` closes the
        // stream even if detect throws.
        val detectedFileType = openInputStream()
            ?.use(signatureDetector::detect)
            ?: return emptyList()

        val extension = extractExtension(metadata.name)

        // A recognised signature with no usable extension gives only a LOW-severity finding.
        if (extension == null) {
            return listOf(
                SecurityFinding(
                    id = "signature-extension-missing",
                    title = "Dosya uzantısı bulunamadı",
                    description = "Dosyanın içeriğinden ${detectedFileType.description} olduğu tespit edildi ancak dosya adında uzantı bulunamadı.",
                    severity = SecuritySeverity.LOW,
                    confidence = SecurityConfidence.HIGH,
                    evidence = "Tespit edilen imza: ${detectedFileType.description}",
                    recommendation = "Dosyanın kaynağını ve beklenen dosya formatını doğrula."
                )
            )
        }

        // A mismatch needs the extensions to differ and no alias pair to apply. For example,
        // "Photo.JPEG" gives "jpeg", and a detected "jpg" counts as compatible, so there is no
        // finding. A detected "png" on the same file gives the MEDIUM finding.
        if (extension != detectedFileType.extension && !isCompatibleExtension(extension, detectedFileType.extension)) {
            return listOf(
                SecurityFinding(
                    id = "magic-bytes-extension-mismatch",
                    title = "Dosya içeriği ve uzantısı uyuşmuyor",
                    description = "Dosyanın gerçek içerik imzası ile dosya uzantısı arasında uyumsuzluk tespit edildi.",
                    severity = SecuritySeverity.MEDIUM,
                    confidence = SecurityConfidence.HIGH,
                    evidence = "Uzantı: .$extension, tespit edilen tür: ${detectedFileType.description}",
                    recommendation = "Dosyanın kaynağını doğrula ve beklenmeyen dosyaları açmadan önce dikkatli ol."
                )
            )
        }

        return emptyList()
    }

    /**
     * Takes the lowercased text after the last dot of the trimmed name. "a.tar.GZ" gives "gz",
     * while "README" and "file." give null. ".bashrc" gives "bashrc".
     */
    private fun extractExtension(fileName: String?): String? {
        if (fileName.isNullOrBlank()) {
            return null
        }

        val cleanName = fileName.trim()
        val lastDotIndex = cleanName.lastIndexOf('.')

        if (lastDotIndex < 0 || lastDotIndex == cleanName.lastIndex) {
            return null
        }

        return cleanName
            .substring(lastDotIndex + 1)
            .lowercase()
    }

    /**
     * The first argument is the name's extension and the second is the detected one. The apk and
     * jar aliases apply only in that direction, so a file named ".zip" whose content is detected
     * as "apk" does not match here.
     */
    private fun isCompatibleExtension(
        extension: String,
        detectedExtension: String
    ): Boolean {
        return when {
            extension == "jpeg" && detectedExtension == "jpg" -> true
            extension == "jpg" && detectedExtension == "jpeg" -> true
            extension == "apk" && detectedExtension == "zip" -> true
            extension == "jar" && detectedExtension == "zip" -> true
            else -> false
        }
    }
}
