/*
 * Copies the APK behind a content Uri into a uniquely named file in the app cache, then runs the
 * core static scan on that copy and returns its result. Progress is split: the copy fills 0–10%
 * and core percentages are scaled into 10–100%. A device-rules note forces the result to count as
 * unscanned. Any Exception or OutOfMemoryError becomes an unscanned result with zero counts that
 * still carries the copy's snapshotSha256 when one was produced, and the temporary file is removed
 * in every case.
 */
package com.calteria.cyrven.security.apk

import android.content.Context
import android.net.Uri
import android.os.Build
import com.calteria.cyrven.security.homescan.AntivixDeviceRulesV39
import java.io.File
import java.io.FileOutputStream

object ApkDeepStaticAnalyzer {

    fun scan(
        context: Context,
        uri: Uri,
        expectedSha256: String? = null,
        sourceSizeBytes: Long? = null,
        onProgress: ((ApkScanProgressV26) -> Unit)? = null,
        continueScan: () -> Boolean = { true }
    ): ApkDeepStaticScanResult {
        AntivixDevicePerformanceV42.parallelism(context)
        // A non-null note here later marks the whole result as not scanned.
        val deviceRulesNote = AntivixDeviceRulesV39.load(context)
        // The same limits instance governs both the copy step and the core scan.
        val limits = ApkScanLimitsV25()
        val progress = AntivixProgressV26(onProgress)
        // Both variables are declared outside try so the catch blocks can report snapshotSha256
        // and finally can delete the file.
        var temp: File? = null
        var snapshotSha256: String? = null
        return try {
            val dir = File(context.cacheDir, "antivix_deep_scan")
            // exists() is checked first because mkdirs() also returns false when the directory
            // already exists.
            if (!dir.exists() && !dir.mkdirs()) throw ScanProblemV25("Tarama için geçici alan oluşturulamadı.")
            temp = File.createTempFile("antivix_v25_", ".apk", dir)
            // The inner block ends in an assignment and yields Unit, so the throw fires only when
            // openInputStream returns null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(temp).use { output ->
                    val prep = progress.span(0.0, 10.0, "APK hazırlanıyor")
                    // Shows 0% immediately, before the first copied chunk reports.
                    prep.fraction(0.0)
                    // İçerik hazırlanırken ilerleme göster.
                    snapshotSha256 = AntivixApkInputV25.copyWithProgress(
                        input,
                        output,
                        limits,
                        continueScan,
                        sourceSizeBytes
                    ) { done, total -> prep.update(done, total) }
                }
            } ?: throw ScanProblemV25("Seçilen APK dosyasına erişilemiyor.")
            // Example: core percent 50 maps to 10 + 50 × 0.90 = 55. A core value of 100 is
            // skipped, so full completion is shown only through finish().
            val base = AntivixApkCoreV25.scanWithProgress(
                file = temp,
                expectedSha256 = expectedSha256,
                limits = limits,
                platformSdk = Build.VERSION.SDK_INT,
                onProgress = { p ->
                    if (p.percent < 100) progress.emit(10.0 + p.percent * 0.90, p.stage)
                },
                continueScan = continueScan
            )
            // Cihaz kuralları notu varsa tarama tamamlanmış sayılmaz; not hata mesajına ve
            // sınırlamalara eklenir.
            val withDeviceNote = if (deviceRulesNote == null) base else base.copy(
                scanned = false,
                errorMessage = deviceRulesNote,
                limitations = base.limitations + deviceRulesNote
            )
            // Failed or note-marked scans never report completion.
            if (withDeviceNote.scanned) progress.finish()
            // Bellek yetersizliğinde çekirdekten özet dönmezse hazırlanan gövdenin özeti saklanır.
            val result = if (withDeviceNote.payloadSha256 == null &&
                base.errorMessage == "Bu APK için kullanılabilir bellek yeterli olmadı.")
                // This checks base, not withDeviceNote, whose errorMessage may already have been
                // replaced by the device note. The string must match the core's memory message
                // exactly for the fallback to apply.
                withDeviceNote.copy(payloadSha256 = snapshotSha256) else withDeviceNote
            // The file is deleted here as well as in finally; a second delete on a missing file
            // just returns false.
            temp.delete()
            result
        } catch (error: OutOfMemoryError) {
            ApkDeepStaticScanResult(
                scanned = false,
                dexEntryCount = 0,
                archiveEntryCount = 0,
                embeddedArchiveCount = 0,
                nativeLibraryCount = 0,
                findings = emptyList(),
                staticRiskScore = 0,
                errorMessage = "Bu APK için kullanılabilir bellek yeterli olmadı.",
                payloadSha256 = snapshotSha256,
                limitations = listOf("Bellek sınırı nedeniyle inceleme tamamlanamadı.")
            )
        } catch (exception: Exception) {
            ApkDeepStaticScanResult(
                scanned = false,
                dexEntryCount = 0,
                archiveEntryCount = 0,
                embeddedArchiveCount = 0,
                nativeLibraryCount = 0,
                findings = emptyList(),
                staticRiskScore = 0,
                errorMessage = exception.message ?: "APK incelemesi tamamlanamadı.",
                payloadSha256 = snapshotSha256,
                limitations = listOf("Dosya okunamadı.")
            )
        } finally {
            // temp is still null if failure happened before createTempFile.
            temp?.delete()
        }
    }
}
