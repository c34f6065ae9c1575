package com.calteria.cyrven.security.apk

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkDeepScanTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The fixtures are built by src/test/resources/apk/build-fixture.sh: one activity, two permissions.
    private fun fixture(name: String): File = File(context.cacheDir, name).also { out ->
        javaClass.getResourceAsStream("/apk/$name")!!.use { input -> out.outputStream().use { input.copyTo(it) } }
    }

    private fun copy(source: File, name: String, edit: (ByteArray) -> ByteArray) =
        File(context.cacheDir, name).also { it.writeBytes(edit(source.readBytes())) }

    private fun <T> budget(use: (ScanBudgetV25) -> T): T = ScanBudgetV25(ApkScanLimitsV25(), context.cacheDir).use(use)

    private fun signature(file: File) = budget { AntivixSignatureV25.verify(file, AntivixZipV25.layout(file, it), it) }

    @Test
    fun pickedApkIsScannedEndToEnd() {
        val apk = fixture("fixture-v1v2v3.apk")
        val uri = Uri.fromFile(apk)

        val deep = ApkDeepStaticAnalyzer.scan(context, uri)
        assertTrue(deep.errorMessage, deep.scanned)
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).hexV25(), deep.payloadSha256)
        assertEquals(5, deep.archiveEntryCount)
        assertEquals(1, deep.dexEntryCount)
        assertEquals(2, deep.inspectedMethodCount)
        assertEquals("VERIFIED_V3", deep.signatureStatus)
        assertEquals(1, deep.signingCertificateSha256.size)
        assertEquals(listOf("classes.dex"), deep.embeddedArtifacts.map { it.path })
        // Set only when the manifest was parsed and the behaviour rules ran over the whole DEX.
        assertTrue(deep.behaviorProofScopeCompleteV29)

        val service = ApkScanService(context).scan(uri)
        assertEquals("com.example.fixture", service.metadata?.packageName)
        assertTrue("android.permission.RECEIVE_SMS" in service.manifestInfo!!.permissions)
    }

    @Test
    fun truncatedOrEmptyFileGivesTheAnalyzersOwnProblemResult() {
        val apk = fixture("fixture-v1v2v3.apk")
        val truncated = ApkDeepStaticAnalyzer.scan(context, Uri.fromFile(copy(apk, "cut.apk") { it.copyOf(3000) }))
        assertFalse(truncated.scanned)
        assertEquals(listOf("Arşiv sonu kaydı bulunamadı."), truncated.limitations)
        assertEquals("NOT_CHECKED", truncated.signatureStatus)

        val empty = ApkDeepStaticAnalyzer.scan(context, Uri.fromFile(copy(apk, "empty.apk") { ByteArray(0) }))
        assertFalse(empty.scanned)
        assertEquals(listOf("APK dosya boyutu desteklenen sınırların dışında."), empty.limitations)
    }

    @Test
    fun zipLayoutReadsEntriesAndRejectsAMovedCentralDirectory() {
        val apk = fixture("fixture-v1v2v3.apk")
        val layout = budget { AntivixZipV25.layout(apk, it) }
        assertEquals(listOf("AndroidManifest.xml", "classes.dex", "META-INF/FX.SF", "META-INF/FX.RSA", "META-INF/MANIFEST.MF"), layout.records.map { it.name })
        assertEquals(apk.length(), layout.eocd + layout.eocdBytes.size)
        // Signing block sits between the entries and the central directory.
        assertTrue(layout.records.all { it.dataStart + it.compressed < layout.central })

        // The end record's central directory offset (at +16) no longer points at the directory.
        val moved = copy(apk, "moved.apk") { it.also { b -> b[layout.eocd.toInt() + 16]++ } }
        val error = runCatching { budget { AntivixZipV25.layout(moved, it) } }.exceptionOrNull()
        assertTrue(error is ScanProblemV25)
    }

    @Test
    fun signatureSchemesAndTampering() {
        val apk = fixture("fixture-v1v2v3.apk")
        assertEquals("VERIFIED_V1", signature(fixture("fixture-v1.apk")).status)

        val dex = budget { AntivixZipV25.layout(apk, it) }.records.first { it.name == "classes.dex" }
        val tampered = signature(copy(apk, "tampered.apk") { it.also { b -> b[dex.dataStart.toInt() + 20] = (b[dex.dataStart.toInt() + 20] + 1).toByte() } })
        assertEquals("INVALID", tampered.status)
        assertTrue(tampered.problem!!.isNotEmpty())

        val unsigned = File(context.cacheDir, "unsigned.apk")
        ZipOutputStream(unsigned.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(ByteArray(16)); zip.closeEntry()
        }
        // The verifier's problem reaches the deep result's limitations.
        val result = AntivixApkCoreV25.scan(unsigned)
        assertEquals("UNSIGNED", result.signatureStatus)
        assertTrue("APK içeriğinde doğrulanmış imza bulunamadı." in result.limitations)
    }

    @Test
    fun binaryManifestGivesPackagePermissionsAndLauncher() {
        val bytes = ZipFile(fixture("fixture-v1v2v3.apk")).use { zip ->
            zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes()
        }
        val manifest = budget { AntivixManifestV25.parse(bytes, it) }
        assertEquals("com.example.fixture", manifest.packageName)
        assertEquals(setOf("android.permission.INTERNET", "android.permission.RECEIVE_SMS"), manifest.permissions)
        assertEquals(29, manifest.targetSdk)
        assertEquals(setOf("Lcom/example/fixture/Main;"), manifest.launchersV27)

        val error = runCatching { budget { AntivixManifestV25.parse("<manifest/>".toByteArray(), it) } }.exceptionOrNull()
        assertTrue(error is ScanProblemV25)
    }

    @Test
    fun dexMethodsAreReadAndACorruptDexIsRejected() {
        val dex = ZipFile(fixture("fixture-v1v2v3.apk")).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).readBytes() }
        val facts = HashMap<String, MethodFactsV25>()
        val hierarchy = HashMap<String, String>()
        budget { AntivixDexV25(dex, "classes.dex", it, facts, LinkedHashSet(), hierarchyV28 = hierarchy).scan() }
        assertEquals(setOf("Lcom/example/fixture/Main;-><init>()V", "Lcom/example/fixture/Main;->onCreate(Landroid/os/Bundle;)V"), facts.keys)
        assertEquals("Landroid/app/Activity;", hierarchy["Lcom/example/fixture/Main;"])

        // One changed byte after the header breaks the Adler-32 checksum.
        val corrupt = dex.copyOf().also { it[dex.size - 4]++ }
        val error = runCatching { budget { AntivixDexV25(corrupt, "classes.dex", it, HashMap(), LinkedHashSet()).scan() } }.exceptionOrNull()
        assertEquals("classes.dex: DEX bütünlüğü doğrulanamadı.", error?.message)
    }

    private class CastingSample { fun length(value: Any) = (value as String).length }

    @Test
    fun jvmClassWithACheckcastIsReadAndItsCallsRecorded() {
        val bytes = javaClass.classLoader!!.getResourceAsStream(CastingSample::class.java.name.replace('.', '/') + ".class")!!.use { it.readBytes() }
        val calls = budget {
            val facts = HashMap<String, MethodFactsV25>()
            AntivixJvmClassV25(bytes, "sample.class", it, facts, LinkedHashSet(), "jar").scan()
            facts.values.flatMap { fact -> fact.calls }
        }
        assertTrue(calls.toString(), calls.any { it.endsWith("Ljava/lang/String;->length()I") })
    }
}
