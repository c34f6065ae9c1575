/*
 * Runs a time-limited quick signature check on one installed app, and returns a limited result
 * carrying one message whenever the app, its APK list or the threat rules no longer match what was
 * captured. The rules revision and policy stamp are read once at construction, so each instance is
 * tied to that rules state, and scan compares them again before detection and inside it. Each APK
 * path is snapshotted into a new temp directory under the source's directory and passed to the
 * detector. The snapshots are closed and the directory is deleted afterwards. Interruption and
 * cancellation propagate, while other failures become limited results.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.content.pm.PackageInfo
import com.calteria.cyrven.security.apk.AntivixDeviceHashV39
import com.calteria.cyrven.security.apk.AntivixQuickSignaturesV44
import com.calteria.cyrven.security.apk.AntivixSnapshotV39
import com.calteria.cyrven.security.apk.AntivixWorkBudgetV45
import com.calteria.cyrven.security.apk.AntivixWorkLimitV45
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException

class AntivixInstalledQuickV47(private val source: InstalledQuickSourceV47, private val clock: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private val revision = source.rulesRevision()
    private val stamp = source.policyStamp()
    private val detector = AntivixQuickSignaturesV44(source.signatures())
    private fun rulesUnchanged() = source.rulesRevision() == revision && source.policyStamp() == stamp

    @Throws(InterruptedException::class)
    fun scan(expected: PackageInfo, keepGoing: () -> Boolean): DeviceAnalysisV39 = scan(InstalledQuickPackageV47.from(expected), keepGoing)

    @Throws(InterruptedException::class)
    fun scan(expected: InstalledQuickPackageV47, isActive: () -> Boolean): DeviceAnalysisV39 {
        val keepGoing = AntivixWorkBudgetV45(25_000L, clock).guarded(isActive)
        val prepared = mutableListOf<AntivixSnapshotV39>()
        var work: File? = null
        return try {
            AntivixDeviceHashV39.check(keepGoing)
            if (!rulesUnchanged()) return limited("Tehdit kuralları değişti. Hızlı kontrolü yeniden başlat.")
            val current = source.current(expected.name)
            if (current != expected) return limited("Uygulama listelendikten sonra değişti. Yeniden kontrol et.")
            // The IllegalArgumentException thrown by require is caught by the generic Exception
            // handler below, so its message becomes the limited result.
            require(current.paths.isNotEmpty()) { "Uygulamanın APK dosyaları bulunamadı." }
            val base = File(current.paths.first()).canonicalFile
            if (AntivixDevicePolicyV39.excludeApplication(current.flags, base.path)) return limited("Fabrikadan gelen sistem APK'sı tarama kapsamı dışında.")
            val paths = current.paths.map { File(it).canonicalFile }.filter { !AntivixDevicePolicyV39.isSystemPath(it.path) }
            // Any split on a system path ends the scan instead of scanning the rest: a base plus
            // one system split gives 2 paths but only 1 kept, so the result is limited.
            if (paths.size != current.paths.size) return limited("Bir APK parçası hızlı kontrol kapsamının dışında.")
            // Paths are canonical, so two entries that resolve to the same file count as
            // duplicates.
            if (paths.distinctBy { it.path }.size != paths.size) return limited("APK parça listesinde tekrarlanan dosya var.")
            val root = source.directory.also { if (!it.isDirectory && !it.mkdirs()) throw IOException("Geçici kontrol alanı oluşturulamadı.") }
            work = Files.createTempDirectory(root.toPath(), "quick_").toFile()
            for (path in paths) prepared += AntivixSnapshotV39.installed(path, work, keepGoing)
            // The detector re-checks that the package and rules are still the ones that were scanned
            val outcome = detector.inspectInstalled(prepared, current.paths.size, current.certificates, keepGoing) { source.current(current.name) == current && rulesUnchanged() }
            AntivixDeviceHashV39.check(keepGoing)
            // When the source has a rules note, it is appended to the limitations and the copy's
            // first field is set to false.
            source.rulesNote?.let { outcome.analysis.copy(false, limitations = outcome.analysis.limitations + it) } ?: outcome.analysis
        } catch (e: InterruptedException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: AntivixWorkLimitV45) {
            limited(e.message ?: "Hızlı kontrol süresi doldu.")
        } catch (_: OutOfMemoryError) {
            limited("Bu öğenin hızlı kontrolü için bellek yeterli olmadı.")
        } catch (e: Exception) {
            limited(e.message ?: "Uygulamanın hızlı kontrolü tamamlanamadı.")
        } finally {
            // This also runs after the early returns above, and the snapshots are closed before
            // their work directory is deleted.
            prepared.forEach(AntivixSnapshotV39::close)
            work?.deleteRecursively()
        }
    }

    // The result sets every flag to false and both numeric fields to zero, and the message is its
    // only list entry.
    private fun limited(message: String) = DeviceAnalysisV39(false, false, false, emptyList(), emptyList(), listOf(message), emptyList(), "QUICK_SIGNATURES_V44", 0, 0)

    companion object {
        // The application context is taken so that the instance never holds the caller's Activity.
        fun create(context: Context): AntivixInstalledQuickV47 {
            val app = context.applicationContext
            return AntivixInstalledQuickV47(DeviceQuickSource(app, AntivixDeviceRulesV39.load(app)))
        }
    }
}
