/*
 * Decides whether one file in shared storage becomes a finding. It rejects non-files, symbolic
 * links and paths outside the storage roots or in excluded directories, then classifies the file
 * from its first bytes and name. Candidates are snapshotted into a temporary cache directory, and
 * either a cached analysis keyed by the snapshot hash is reused or the snapshot is analysed. A
 * result is cached only when the source and the package identity stamp are unchanged afterwards.
 * Malicious, suspicious or incomplete results become a HomeScanFinding, while others return null.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.calteria.cyrven.security.apk.AntivixDeviceAnalysisV39
import com.calteria.cyrven.security.apk.AntivixDeviceLimitsV45
import com.calteria.cyrven.security.apk.AntivixSnapshotV39
import com.calteria.cyrven.security.apk.AntivixWorkBudgetV45
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException

/** Incremental analysis of a single file inside shared storage; results are cached per content hash. */
object AntivixIncrementalAnalysisV40 {
    fun scan(context: Context, file: File, isActiveV45: () -> Boolean): HomeScanFinding? {
        // Cancellation is checked through this budget-wrapped callback, which is also handed to
        // capture and analysis.
        val active = AntivixWorkBudgetV45(25_000).guarded(isActiveV45)
        checkActive(active)
        // The link test covers only the file itself. Links in parent directories are resolved by
        // the canonical path on the next line, so the storage checks see the real location.
        if (!file.isFile || Files.isSymbolicLink(file.toPath())) return null
        val canon = file.canonicalFile
        val roots = storageRoots(context)
        if (!AntivixDevicePolicyV39.insideStorage(canon.path, roots) || AntivixDevicePolicyV39.excludedDirectory(canon.path, roots, context.packageName)) return null
        // Read up to 16 header bytes one at a time, stopping early at end of file.
        val head = canon.inputStream().use { input ->
            val bytes = ByteArray(16)
            var count = 0
            while (count < bytes.size) {
                val read = input.read()
                if (read < 0) break
                bytes[count++] = read.toByte()
            }
            // Trimming to count means a 5-byte file yields a 5-byte head rather than 16 bytes
            // padded with zeros.
            bytes.copyOf(count)
        }
        val classification = AntivixDevicePolicyV39.classify(head, canon.name)
        if (!AntivixDevicePolicyV39.candidate(classification, canon.name)) return null
        val rulesLimit = AntivixDeviceRulesV39.load(context)
        val stamp = DevicePackageIdentityV39.stamp(context)
        // The directory is created on first use, and failing to create it throws, which escapes
        // scan because it happens before the try block.
        val parent = File(context.cacheDir, "antivix_delta_v40").apply { if (!isDirectory && !mkdirs()) error("Geçici tarama alanı oluşturulamadı.") }
        val temp = Files.createTempDirectory(parent.toPath(), "scan_").toFile()
        var result: DeviceAnalysisV39
        // This stays false on every exception path, so a failed analysis can never produce a
        // remediable finding.
        var currentTrust = false
        try {
            AntivixSnapshotV39.capture(canon, temp, active).use {
                val key = DevicePackageIdentityV39.cacheKey(stamp, "", "", "", classification.name, listOf(it.sha256))
                // A cached entry is reused only if it is marked reusable and was computed from
                // exactly this one snapshot hash.
                result = DeviceStoreV39(context).use { store ->
                    store.cached(key)?.takeIf { cached -> cached.reusable && cached.inputHashes == listOf(it.sha256) }
                    ?: AntivixDeviceAnalysisV39.file(it, temp, active, sdkInt = Build.VERSION.SDK_INT, limits = AntivixDeviceLimitsV45.limits())
                }
                checkActive(active)
                // This compares the source against the snapshot and re-reads the stamp, so a file
                // or rules change during analysis discards the verdict.
                currentTrust = it.sourceUnchanged(active) && stamp == DevicePackageIdentityV39.stamp(context)
                if (!currentTrust) result = DeviceAnalysisV39(false, limitations = listOf("Dosya veya tehdit kuralları değişti. Yeniden tara."))
                else {
                    DeviceStoreV39(context).use { store -> store.cache(key, result) }
                    // The rules limitation is appended after caching, so the stored entry does not
                    // carry it.
                    if (rulesLimit != null) result = result.copy(false, limitations = result.limitations + rulesLimit)
                }
            }
        } catch (error: InterruptedException) { throw error } catch (error: CancellationException) { throw error } catch (_: OutOfMemoryError) { result = DeviceAnalysisV39(false, limitations = listOf("Dosya için yeterli bellek yok.")) } catch (_: Exception) { result = DeviceAnalysisV39(false, limitations = listOf("Dosyanın incelemesi tamamlanamadı.")) } finally { temp.deleteRecursively() }
        // This uses the caller's callback directly, not the budget wrapper, because the temporary
        // snapshot is already deleted by this point.
        checkActive(isActiveV45)
        if (!result.complete || result.malicious || result.suspicious) {
            val kind = when {
                result.malicious -> HomeFindingKind.MALICIOUS
                result.suspicious -> HomeFindingKind.SUSPICIOUS
                else -> HomeFindingKind.WARNING
            }
            val primaryHash = result.inputHashes.firstOrNull().orEmpty()
            // The same stamp, path and content hash always give the same id, so repeated scans of
            // an unchanged file report the same finding.
            val id = "v40:delta:" + AntivixDevicePolicyV39.digest("$stamp|${canon.path}|$primaryHash")
            return HomeScanFinding(
                id = id,
                title = canon.name + when(kind) { HomeFindingKind.MALICIOUS -> " — ZARARLI"; HomeFindingKind.SUSPICIOUS -> " — Şüpheli"; HomeFindingKind.WARNING -> " — İnceleme eksik" },
                description = (result.reasons + result.limitations).firstOrNull() ?: "Dosyayı yeniden kontrol et.",
                kind = kind,
                target = HomeFindingTarget.FILE,
                path = canon.path,
                evidence = (result.evidence + result.limitations).distinct(),
                canRemediate = currentTrust && (result.malicious || result.suspicious),
                verifiedHashV39 = primaryHash
            )
        }
        return null
    }

    private fun checkActive(isActive: () -> Boolean) {
        if (!isActive() || Thread.currentThread().isInterrupted) throw InterruptedException("Tarama durduruldu.")
    }
    private fun storageRoots(context: Context): List<String> {
        val values = mutableListOf(Environment.getExternalStorageDirectory())
        // StorageVolume.directory exists from API 30 and can be null, so those volumes are
        // dropped.
        if (Build.VERSION.SDK_INT >= 30) values += context.getSystemService(StorageManager::class.java)?.storageVolumes?.mapNotNull { it.directory }.orEmpty()
        // Paths that fail to canonicalise are skipped, and distinct merges a volume that appears
        // both as external storage and in the volume list.
        return values.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }.distinct()
    }
}
