package com.calteria.cyrven.security.apk

import com.calteria.cyrven.security.threat.LocalThreatDatabase
import java.io.File

object AntivixDeviceAnalysisV39 {
    /** Stamp of the device analysis policy; the same value as AntivixDeviceLimitsV45.POLICY. */
    fun policyStamp(): String = "device-deep-45.1"

    /**
     * Deep static scan of an installed package: the first snapshot is the base APK, the others
     * are its splits, all checked against the hashes taken when they were captured.
     */
    fun apkSet(
        snapshots: List<AntivixSnapshotV39>,
        packageName: String,
        keepGoing: () -> Boolean,
        progress: (Int, String) -> Unit = { _, _ -> },
        sdkInt: Int,
        timings: AntivixScanTimingsV42? = null,
        limits: ApkScanLimitsV25,
    ): DeviceAnalysisV39 {
        val base = snapshots.first()
        val deep = AntivixApkCoreV25.scanWithProgress(
            file = base.file,
            expectedSha256 = base.sha256,
            limits = limits,
            platformSdk = sdkInt,
            onProgress = { progress(it.percent, it.stage) },
            continueScan = keepGoing,
            relatedApksV39 = snapshots.drop(1).map { ApkRelatedInputV39(it.file, it.sha256, it.displayName) },
            temporaryDirectoryV41 = base.temporaryDirectoryV41,
            timingsV42 = timings,
        )
        return analysis(deep, packageName, base.sha256, snapshots.map { it.sha256 })
    }

    /**
     * One file from shared storage: ZIP-based files get the deep static scan; any other file is
     * matched by its whole-content hash only.
     */
    fun file(
        snapshot: AntivixSnapshotV39,
        directory: File,
        keepGoing: () -> Boolean,
        progress: (Int, String) -> Unit = { _, _ -> },
        sdkInt: Int,
        limits: ApkScanLimitsV25,
    ): DeviceAnalysisV39 {
        val head = snapshot.file.inputStream().use { input -> ByteArray(4).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
        if (head.size == 4 && head[0] == 0x50.toByte() && head[1] == 0x4b.toByte()) {
            val deep = AntivixApkCoreV25.scanWithProgress(
                file = snapshot.file,
                expectedSha256 = snapshot.sha256,
                limits = limits,
                platformSdk = sdkInt,
                onProgress = { progress(it.percent, it.stage) },
                continueScan = keepGoing,
                temporaryDirectoryV41 = directory,
            )
            return analysis(deep, snapshot.displayName, snapshot.sha256, listOf(snapshot.sha256))
        }
        AntivixDeviceHashV39.check(keepGoing)
        progress(50, "Bilinen tehdit izleri kontrol ediliyor.")
        val match = LocalThreatDatabase.snapshot().firstOrNull { sig ->
            sig.malicious && sig.sha256.any { it.trim().equals(snapshot.sha256, ignoreCase = true) }
        }
        return DeviceAnalysisV39(
            complete = true,
            malicious = match != null,
            reasons = listOfNotNull(match?.let { "Dosya içeriği bilinen bir zararlı yazılım kaydıyla tam eşleşiyor." }),
            evidence = listOfNotNull(match?.let { "Tehdit: ${it.threatName}" }, match?.let { "SHA-256: ${snapshot.sha256}" }),
            inputHashes = listOf(snapshot.sha256),
            inspection = "HASH_ONLY",
        )
    }

    private fun analysis(deep: ApkDeepStaticScanResult, name: String, sha256: String, hashes: List<String>): DeviceAnalysisV39 {
        val verdict = AntivixApkVerdictV25.detect(name, sha256, deep.signingCertificateSha256, staticSignals = deep.findings, deep = deep)
        return DeviceAnalysisV39(
            complete = deep.scanned,
            malicious = verdict.malicious,
            suspicious = verdict.suspicious,
            reasons = deep.findings,
            evidence = verdict.evidence,
            limitations = deep.limitations + listOfNotNull(deep.errorMessage),
            inputHashes = hashes,
            methodCount = deep.inspectedMethodCount,
            codeParts = deep.dexEntryCount,
        )
    }
}
