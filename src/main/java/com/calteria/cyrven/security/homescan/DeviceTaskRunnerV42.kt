/*
 * Runs one scan task described by a JSONObject and turns it into a DeviceTaskOutcomeV42. A task
 * with a "package" key is an installed app with several "paths"; any other task is a single
 * storage file under "path". Single files first try the file cache. Otherwise each source is
 * hashed or copied into a temporary job directory, then either checked by quick signatures or
 * looked up in the store and analysed in full. The result is trusted only after a final check that
 * the sources did not change and, for apps, that the identity still matches. Errors other than
 * interruption and cancellation become limited analyses, and the finally block always releases
 * snapshots and the job directory.
 */
package com.calteria.cyrven.security.homescan

import android.os.Build
import com.calteria.cyrven.security.apk.AntivixDeviceAnalysisV39
import com.calteria.cyrven.security.apk.AntivixDeviceLimitsV45
import com.calteria.cyrven.security.apk.AntivixQuickSignaturesV44
import com.calteria.cyrven.security.apk.AntivixScanTimingsV42
import com.calteria.cyrven.security.apk.AntivixSnapshotV39
import com.calteria.cyrven.security.apk.AntivixWorkBudgetV45
import com.calteria.cyrven.security.apk.AntivixWorkLimitV45
import com.calteria.cyrven.security.apk.DeviceAnalysisV39
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException

/**
 * When quickSignaturesV44 is set, the runner is in quick mode. That mode accepts only
 * installed-app tasks and skips both cache lookup and full analysis.
 */
internal class DeviceTaskRunnerV42(
    private val store: DeviceStoreV39,
    private val parent: File,
    private val stamp: String,
    private val roots: List<String>,
    private val ownPackage: String,
    private val timings: AntivixScanTimingsV42,
    private val identityMatches: (JSONObject) -> Boolean,
    private val quickSignaturesV44: AntivixQuickSignaturesV44? = null,
) {
    fun run(
        task: JSONObject,
        isActiveV45: () -> Boolean,
        progress: (Int, String) -> Unit,
    ): DeviceTaskOutcomeV42 {
        // One budget is created per task and passed to every snapshot, lookup, check and analysis
        // step, so all of them draw on the same limit.
        val work = AntivixWorkBudgetV45(25_000L).guarded(isActiveV45)
        val snapshots = ArrayList<AntivixSnapshotV39>()
        var directory: File? = null
        try {
            // Only the presence of the key decides app mode, even if its value is empty.
            val app = task.has("package")
            if (!app && quickSignaturesV44 != null) {
                throw IllegalArgumentException("Hızlı tarama yalnızca yüklü uygulamaları kontrol eder.")
            }
            val paths = if (app) {
                DeviceJsonV39.strings(task.getJSONArray("paths"))
            } else {
                listOf(task.getString("path"))
            }
            require(paths.isNotEmpty())
            // canonicalFile resolves links and relative segments before the system-path filter
            // runs, so the filter sees the real location. Any parts it drops are detected later by
            // comparing files.size with paths.size.
            val files = paths.map { File(it).canonicalFile }.filterNot {
                AntivixDevicePolicyV39.isSystemPath(it.path)
            }
            require(files.isNotEmpty()) { "İncelenebilir uygulama parçası bulunamadı." }
            if (!app) {
                // A file task has exactly one path, and the require above guarantees it survived
                // filtering, so single() cannot fail here.
                val source = files.single()
                // The file must lie inside one of the roots and outside directories excluded for
                // ownPackage. Otherwise require throws and the generic catch turns the task into a
                // limited result.
                val inScope = AntivixDevicePolicyV39.insideStorage(source.path, roots) &&
                    !AntivixDevicePolicyV39
                        .excludedDirectory(source.path, roots, ownPackage)
                require(inScope) { "Dosya tarama kapsamının dışına taşındı." }
                val cached = timings.measure("cache_lookup") {
                    AntivixFileCacheV42.lookup(
                        store,
                        source,
                        task.optString("kind"),
                        stamp,
                        work,
                        timings,
                    )
                }
                if (cached != null) {
                    // A cache hit returns before any job directory exists, so finally has nothing
                    // to delete. The key uses empty package, version and identity fields, which
                    // matches how file tasks are keyed.
                    return DeviceTaskOutcomeV42(
                        cached,
                        true,
                        true,
                        DevicePackageIdentityV39.cacheKey(
                            stamp,
                            "",
                            "",
                            "",
                            task.optString("kind"),
                            cached.inputHashes,
                        ),
                        source,
                    )
                }
            }
            val workDirectory = Files.createTempDirectory(
                parent.toPath(),
                "job_",
            ).toFile()
            // The directory is recorded right after creation, so finally removes it even if a
            // later snapshot throws.
            directory = workDirectory
            for (source in files) {
                progress(2, "Dosya kimliği hazırlanıyor.")
                // App parts are hashed where they are installed, while single files are copied
                // into the job directory. The timing label shows which path was taken.
                snapshots += timings.measure(if (app) "installed_hash" else "snapshot_copy") {
                    if (app) {
                        AntivixSnapshotV39.installed(source, workDirectory, work)
                    } else {
                        AntivixSnapshotV39.capture(source, workDirectory, work)
                    }
                }
            }
            val hashes = snapshots.map { it.sha256 }
            if (quickSignaturesV44 != null) {
                progress(60, "Bilinen tehdit izleri kontrol ediliyor.")
                val outcome = timings.measure("source_check") {
                    quickSignaturesV44.inspectInstalled(
                        snapshots,
                        paths.size,
                        DeviceJsonV39.strings(task.optJSONArray("certificates")),
                        work,
                    ) { identityMatches(task) }
                }
                // Quick mode returns with no cache key and no reuse flag, and it does not run the
                // source recheck further down.
                return DeviceTaskOutcomeV42(outcome.analysis, outcome.trusted, false)
            }
            val key = DevicePackageIdentityV39.cacheKey(
                stamp,
                task.optString("package"),
                task.optString("version"),
                task.optString("identity"),
                task.optString("kind"),
                hashes,
            )
            val cached = timings.measure("cache_lookup") {
                // A stored entry is reused only if it is marked reusable and its input hashes
                // equal the current list in the same order. A changed split, for example, misses
                // even under the same key.
                store.cached(key)?.takeIf { it.reusable && it.inputHashes == hashes }
            }
            val result = cached ?: timings.measure("analysis") {
                if (app) {
                    AntivixDeviceAnalysisV39.apkSet(
                        snapshots,
                        task.getString("package"),
                        work,
                        progress,
                        Build.VERSION.SDK_INT,
                        timings,
                        AntivixDeviceLimitsV45.limits(),
                    )
                } else {
                    AntivixDeviceAnalysisV39.file(
                        snapshots.first(),
                        workDirectory,
                        work,
                        progress,
                        Build.VERSION.SDK_INT,
                        AntivixDeviceLimitsV45.limits(),
                    )
                }
            }
            // Example: three paths with one on a system partition leave two files. The result is
            // then marked incomplete and gains one extra limitation.
            val limited = if (files.size == paths.size) {
                result
            } else {
                result.copy(
                    complete = false,
                    limitations = result.limitations + "Sistem bölümündeki APK parçası tarama kapsamı dışında.",
                )
            }
            progress(98, "Kaynak bütünlüğü tekrar doğrulanıyor.")
            // The recheck runs after analysis, so any change made to a source while it was being
            // scanned is caught. Identity is checked only for apps.
            val trusted = timings.measure("source_check") {
                snapshots.all { it.sourceUnchanged(work) } &&
                    (!app || identityMatches(task))
            }
            val safe = if (trusted) {
                limited
            } else {
                // An untrusted scan drops all findings and keeps only the hashes that were read.
                DeviceAnalysisV39(
                    complete = false,
                    limitations = listOf("İçerik tarama sırasında değişti; yeniden kontrol et."),
                    inputHashes = hashes,
                )
            }
            // The third argument is true when the result came from the store. The last argument is
            // the single source file for file tasks and null for apps.
            return DeviceTaskOutcomeV42(
                safe,
                trusted,
                cached != null,
                key,
                files.takeIf { !app }?.single(),
            )
        } catch (error: InterruptedException) {
            // Both are rethrown so that the broad Exception catch below does not turn a stop into
            // a limited result.
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: AntivixWorkLimitV45) {
            // Üst sınır aşıldığında yalnızca o öğe sınırlı kalır.
            val safe = DeviceAnalysisV39(
                false,
                false,
                false,
                emptyList(),
                emptyList(),
                listOf(error.message ?: "Öğe inceleme bütçesi doldu."),
                emptyList(),
                "DEVICE_LIMITED_V45",
            )
            // A budget overrun marks only this item as limited, with neither trust nor cache
            // reuse.
            return DeviceTaskOutcomeV42(safe, false, false)
        } catch (_: OutOfMemoryError) {
            // Belleği zorlayan tek öğe sonuçta sınırlı olur ve süreci düşürmez.
            val safe = DeviceAnalysisV39(
                complete = false,
                limitations = listOf("Bu öğenin incelemesi için bellek yeterli olmadı."),
            )
            return DeviceTaskOutcomeV42(safe, false, false)
        } catch (error: Exception) {
            val safe = DeviceAnalysisV39(
                complete = false,
                limitations = listOf(error.message ?: "Bu öğeye erişilemedi."),
            )
            return DeviceTaskOutcomeV42(safe, false, false)
        } finally {
            // Snapshots are closed before the job directory is removed, on every return and throw
            // path.
            snapshots.forEach { it.close() }
            directory?.deleteRecursively()
        }
    }
}
