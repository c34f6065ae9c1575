/*
 * Runs file hashing, the local threat detector and the file scan service under Robolectric. One
 * test follows the scan path step by step: it hashes a cache file, checks that hash against the
 * local threat database, then scans the file through a stream factory. The other tests pin how the
 * detector normalises hash and certificate formats and how it ranks a hash match against a
 * certificate match. They also pin when permissions plus static signals make a heuristic verdict,
 * which is suspicious and never malicious. Signatures that a test adds to the shared
 * LocalThreatDatabase are cleared after each test, so they cannot reach the next one.
 */
package com.calteria.cyrven.engines

import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.domain.model.AnalysisStatus
import com.calteria.cyrven.security.file.FileHasher
import com.calteria.cyrven.security.file.FileMetadata
import com.calteria.cyrven.security.file.FileScanService
import com.calteria.cyrven.security.threat.DetectionConfidence
import com.calteria.cyrven.security.threat.LocalThreatDatabase
import com.calteria.cyrven.security.threat.LocalThreatDetector
import com.calteria.cyrven.security.threat.ThreatSignature
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileAndThreatScanTest {

    /**
     * A seed hash in the threat database; the tests below show that a match on it is reported as
     * the Cerberus family.
     */
    private val cerberus = "25bf855a1211003061517243f9b648072410208663d3084c73458a11d57fa1a0"
    /**
     * Each text carries the "Strong static indicator:" prefix; the heuristic test shows that the
     * same ideas without the prefix count for nothing.
     */
    private val strongSignals = listOf(
        "Strong static indicator: dynamic code loading",
        "Strong static indicator: command execution",
        "Strong static indicator: privileged shell"
    )
    /**
     * Three full permission names that together make up the permission side of the heuristic.
     */
    private val smsBootInstall = listOf(
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_BOOT_COMPLETED",
        "android.permission.REQUEST_INSTALL_PACKAGES"
    )

    /**
     * Runs after every test and removes any signatures added with replaceAdditionalSignatures.
     */
    @After
    fun clearSignatures() = LocalThreatDatabase.clearAdditionalSignatures()

    @Test
    fun writtenFileIsHashedCheckedAndScanned() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Writes three bytes into the app's cache directory, so the file's length and hash are
        // known in advance.
        val file = File(context.cacheDir, "notes.txt").apply { writeText("abc") }

        // As the scan view model does: hash, local threat check, then the file scan.
        val sha256 = file.inputStream().use { FileHasher().calculateSha256(it) }
        val metadata = FileMetadata(file.name, file.length(), "text/plain", sha256)
        val threat = LocalThreatDetector.detect("file:${file.name}", metadata.sha256, emptyList())
        // The scan gets a factory rather than a stream, so it opens a fresh stream from the start
        // of the file each time it reads.
        val result = FileScanService().scan(metadata) { file.inputStream() }

        // The expected digest of the three bytes written, in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256)
        assertFalse(threat.malicious || threat.suspicious)
        assertEquals(AnalysisStatus.COMPLETED, result.analysisResult.status)
        assertEquals("notes.txt", result.analysisResult.target.name)
        // FileSignatureDetector's byte signatures are blanked, so every header reads as PDF and a
        // .txt name is reported as a content/extension mismatch (MEDIUM, 100 - 12).
        assertEquals(
            listOf("file-basic-check-safe", "magic-bytes-extension-mismatch"),
            result.analysisResult.findings.map { it.id }
        )
        assertEquals(88, result.scoreResult.score)
    }

    @Test
    fun seedHashIsMaliciousWhateverItsFormatAndOtherHashesAreClean() {
        // The seed hash in upper case with colons between byte pairs still matches, so case and
        // separators are dropped before the comparison.
        val flagged = LocalThreatDetector.detect(
            "file:sample.apk",
            cerberus.uppercase().chunked(2).joinToString(":"),
            emptyList()
        )
        assertTrue(flagged.malicious)
        assertEquals(100, flagged.riskScore)
        assertEquals(DetectionConfidence.HIGH, flagged.confidence)
        assertTrue(flagged.evidence.any { "Android.Trojan.Cerberus" in it })
        assertTrue(flagged.evidence.contains("Threat family: Cerberus."))

        // An unlisted hash with a certificate digest gives a clean result with MEDIUM confidence.
        // Giving no hash at all, as on the last line, drops the confidence to LOW.
        val clean = LocalThreatDetector.detect("file:sample.apk", "00".repeat(32), listOf("ab"))
        assertFalse(clean.malicious || clean.suspicious)
        assertEquals(0, clean.riskScore)
        assertEquals(DetectionConfidence.MEDIUM, clean.confidence)
        assertEquals(DetectionConfidence.LOW, LocalThreatDetector.detect("p", null, emptyList()).confidence)
    }

    @Test
    fun certificateMatchesAndNonMaliciousTopMatchFallsThrough() {
        // Adds two signatures next to the seeds: one keyed by certificate, and one hash marked not
        // malicious.
        LocalThreatDatabase.replaceAdditionalSignatures(
            listOf(
                ThreatSignature(threatName = "Cert", certificateSha256 = setOf("AA:BB"), signatureId = "C1"),
                ThreatSignature(threatName = "Benign", sha256 = setOf("ff"), malicious = false, signatureId = "B1")
            )
        )
        // The certificate "aabb" matches "AA:BB", so certificate digests lose their case and
        // colons as well.
        assertTrue(LocalThreatDetector.detect("com.x", null, listOf("aabb")).malicious)
        // The hash match outranks the certificate match, is not malicious, and no verdict follows.
        val fallThrough = LocalThreatDetector.detect("com.x", "FF", listOf("aa-bb"))
        // "aa-bb" with a dash still matches the certificate, yet the outcome is neither malicious
        // nor suspicious.
        assertFalse(fallThrough.malicious || fallThrough.suspicious)
    }

    @Test
    fun heuristicsNeedEveryCorroborationAndNeverReachMalicious() {
        // All three permissions plus all three strong signals give a suspicious verdict with risk
        // 92 and HIGH confidence, never malicious.
        val suspicious = LocalThreatDetector.detect(
            "com.dropper", null, emptyList(),
            requestedPermissions = smsBootInstall, staticSignals = strongSignals
        )
        assertTrue(suspicious.suspicious)
        assertFalse(suspicious.malicious)
        assertEquals(92, suspicious.riskScore)
        assertEquals(DetectionConfidence.HIGH, suspicious.confidence)

        // The installer name is still recognised with its padding and upper case, so it is trimmed
        // and compared without case; a store install stops the heuristic.
        val storeInstalled = LocalThreatDetector.detect(
            "com.dropper", null, emptyList(), smsBootInstall, strongSignals,
            installerPackageName = " COM.ANDROID.VENDING "
        )
        // A system app stops the heuristic too.
        val system = LocalThreatDetector.detect(
            "com.dropper", null, emptyList(), smsBootInstall, strongSignals, isSystemApp = true
        )
        // The same ideas without the strong-indicator prefix fail the signal side of the
        // heuristic.
        val weakSignals = LocalThreatDetector.detect(
            "com.dropper", null, emptyList(), smsBootInstall, listOf("dynamic code", "command execution", "shell execution")
        )
        // Each of the three cases leaves no verdict and a risk of 0.
        listOf(storeInstalled, system, weakSignals).forEach {
            assertFalse(it.suspicious || it.malicious)
            assertEquals(0, it.riskScore)
        }
    }
}
