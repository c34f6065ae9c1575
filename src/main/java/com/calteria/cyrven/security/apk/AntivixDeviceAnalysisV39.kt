package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.LocalThreatDatabase
import java.io.File
import java.util.zip.ZipFile

/**
 * Analysis of one item of the home device scan: an installed package's APK parts, or one file
 * from shared storage, each already captured as a hashed snapshot.
 */
object AntivixDeviceAnalysisV39 {
    /** Changes whenever the device analysis policy changes, so cached results expire. */
    fun policyStamp(): String = AntivixDeviceLimitsV45.POLICY

    /**
     * The first snapshot is the base APK and the others are its split parts; all are scanned
     * together under their captured hashes.
     */
    fun apkSet(
        snapshots: List<AntivixSnapshotV39>,
        packageName: String,
        keepGoing: () -> Boolean,
        progress: (Int, String) -> Unit = { _, _ -> },
        sdkInt: Int,
        timings: AntivixScanTimingsV42? = null,
        limits: ApkScanLimitsV25,
    ): DeviceAnalysisV39 = deep(snapshots, packageName, keepGoing, progress, sdkInt, timings, limits, snapshots.first().temporaryDirectoryV41)

    private fun deep(
        snapshots: List<AntivixSnapshotV39>,
        packageName: String,
        keepGoing: () -> Boolean,
        progress: (Int, String) -> Unit,
        sdkInt: Int,
        timings: AntivixScanTimingsV42?,
        limits: ApkScanLimitsV25,
        directory: File,
    ): DeviceAnalysisV39 {
        require(snapshots.isNotEmpty())
        val base = snapshots.first()
        val deep = AntivixApkCoreV25.scanWithProgress(
            file = base.file,
            expectedSha256 = base.sha256,
            limits = limits,
            platformSdk = sdkInt,
            onProgress = { progress(it.percent, it.stage) },
            continueScan = keepGoing,
            relatedApksV39 = snapshots.drop(1).map { ApkRelatedInputV39(it.file, it.sha256, it.displayName) },
            temporaryDirectoryV41 = directory,
            timingsV42 = timings,
        )
        // A stop request ends the item here instead of returning a limited result.
        AntivixDeviceHashV39.check(keepGoing)
        val verdict = AntivixApkVerdictV25.detect(packageName, base.sha256, deep.signingCertificateSha256, deep = deep)
        return DeviceAnalysisV39(
            complete = deep.scanned,
            malicious = verdict.malicious,
            suspicious = verdict.suspicious,
            // The first line of a verdict names the threat or the rule that raised it.
            reasons = if (verdict.malicious || verdict.suspicious) verdict.evidence.take(1) else emptyList(),
            evidence = if (verdict.malicious || verdict.suspicious) verdict.evidence.drop(1) else verdict.evidence,
            limitations = deep.limitations,
            inputHashes = snapshots.map { it.sha256 },
            methodCount = deep.inspectedMethodCount,
            codeParts = deep.dexEntryCount + deep.nativeLibraryCount,
        )
    }

    /**
     * An archive holding an Android manifest is scanned as an APK; any other file is compared by
     * its whole SHA-256 with the known threat records.
     */
    fun file(
        snapshot: AntivixSnapshotV39,
        directory: File,
        keepGoing: () -> Boolean,
        progress: (Int, String) -> Unit = { _, _ -> },
        sdkInt: Int,
        limits: ApkScanLimitsV25,
    ): DeviceAnalysisV39 {
        AntivixDeviceHashV39.check(keepGoing)
        val head = snapshot.file.inputStream().use { input -> ByteArray(4).let { it.copyOf(maxOf(0, input.read(it))) } }
        // An archive without a manifest is no APK; an unreadable one goes to the scan, which reports it.
        val apk = head.size == 4 && head[0] == 0x50.toByte() && head[1] == 0x4b.toByte() &&
            runCatching { ZipFile(snapshot.file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(true)
        if (apk) return deep(listOf(snapshot), "", keepGoing, progress, sdkInt, null, limits, directory)
        progress(50, "Bilinen tehdit izleri kontrol ediliyor.")
        val match = LocalThreatDatabase.snapshot().firstOrNull { it.malicious && it.sha256.any { hash -> hash.equals(snapshot.sha256, true) } }
        return DeviceAnalysisV39(
            complete = true,
            malicious = match != null,
            reasons = listOfNotNull(match?.let { "Dosyanın içeriği, bilinen bir zararlı yazılım kaydıyla tam eşleşiyor." }),
            evidence = match?.let { listOf("Tehdit: ${it.threatName}", "SHA-256: ${snapshot.sha256}", "Kayıt: ${it.signatureId}") }.orEmpty(),
            inputHashes = listOf(snapshot.sha256),
            inspection = "HASH_ONLY",
        )
    }
}
