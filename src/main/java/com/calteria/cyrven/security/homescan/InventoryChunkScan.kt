/*
 * Turns a stream of files into queued scan tasks and updates the shared counters through the Ref
 * holders as it goes. Entries are taken 64 at a time, and each chunk is handled inside one
 * store.batch. Each file is checked in turn by its attributes, read without following links, then
 * by its canonical path and finally by the storage roots and system paths. Regular files are then
 * classified from their leading bytes. After each chunk, reportInventory gets the updated
 * counters, and the outer loop stops once controlV45 reports expiry.
 */
package com.calteria.cyrven.security.homescan

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipFile
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/** Walks inventory entries in chunks of 64, queues candidate files as scan tasks and reports inventory progress after each chunk. */
internal suspend fun scanInventoryChunks(
    entries: Sequence<File>,
    controlV45: DeviceScanControlV45,
    store: DeviceStoreV39,
    path: String,
    context: CoroutineContext,
    inaccessible: Ref.IntRef,
    excludedDirs: Ref.IntRef,
    roots: List<String>,
    outside: Ref.IntRef,
    engine: HomeDeepScanEngine,
    journalV45: DeviceScanJournalV45,
    inventoryCheckpointAtV45: Ref.LongRef,
    inventoryReportAt: Ref.LongRef,
    inventoryStarted: Long,
    onProgress: suspend (HomeScanProgress) -> Unit,
    partialReportV45: DevicePartialReportV45,
    stamp: String,
    systemApps: Ref.IntRef,
    storage: Ref.BooleanRef,
    visibility: Ref.BooleanRef,
    reused: Ref.IntRef,
    resumed: Boolean,
    rulesNote: String,
    mode: HomeScanModeV44,
    inventoryCompleteV45: Ref.BooleanRef,
) {
    // The last chunk may hold fewer than 64 files, and an empty sequence means reportInventory is
    // never called.
    for (chunk in entries.chunked(64)) {
        if (controlV45.expired()) break
        store.batch {
            for (file in chunk) {
                // This break leaves only the inner loop, so the batch still closes and the
                // cut-short chunk is still reported before the check on the outer loop stops the
                // walk.
                context.ensureActive(); if (controlV45.expired()) break
                val attrs = try {
                    Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                } catch (_: Exception) {
                    // ensureActive rethrows cancellation first, so a cancelled scan is not counted
                    // as inaccessible.
                    context.ensureActive(); inaccessible.element += 1; continue
                }
                if (attrs.isSymbolicLink) { excludedDirs.element += 1; continue }
                // A path whose canonical form differs from its absolute form, such as one through
                // a linked parent directory, is excluded.
                val actual = file.canonicalPath
                if (actual != file.absolutePath) {
                    excludedDirs.element += 1
                    continue
                }
                if (!AntivixDevicePolicyV39.insideStorage(actual, roots) || AntivixDevicePolicyV39.isSystemPath(actual)) {
                    excludedDirs.element += 1; continue
                }
                // Directories are only recorded here and are not descended.
                if (attrs.isDirectory) { store.addDir(actual); continue }
                // Other file types, such as pipes or devices, are skipped without being counted.
                if (!attrs.isRegularFile) continue
                try {
                    val prefix = file.inputStream().use(engine::readPrefix)
                    val detected = AntivixDevicePolicyV39.classify(prefix, file.name)
                    val kind = if (detected in setOf(DeviceFileKindV39.ZIP, DeviceFileKindV39.APK)) {
                        // The manifest entry decides the kind, so a file sniffed as ZIP but
                        // holding AndroidManifest.xml is queued as an APK.
                        ZipFile(file).use { zip -> if (zip.getEntry("AndroidManifest.xml") != null) DeviceFileKindV39.APK else DeviceFileKindV39.ZIP }
                    } else detected
                    if (AntivixDevicePolicyV39.candidate(kind, file.name)) {
                        val data = JSONObject().put("path", actual).put("label", file.name).put("kind", kind.name)
                        // APKs are queued ahead of other archives
                        store.addTask(
                            AntivixDevicePolicyV39.digest("file:$actual"), kind.name,
                            if (kind == DeviceFileKindV39.APK) 1 else 2, data
                        )
                    } else outside.element += 1
                } catch (_: Exception) {
                    // A failure in reading the prefix, opening the archive or queueing the task
                    // counts the file as inaccessible.
                    inaccessible.element += 1
                }
            }
        }
        reportInventory(
            journalV45, inventoryCheckpointAtV45, inventoryReportAt, inventoryStarted, onProgress, store, partialReportV45, stamp,
            systemApps, excludedDirs, outside, inaccessible, storage,
            visibility, reused, resumed, rulesNote, mode, inventoryCompleteV45, controlV45, path
        )
    }
}
