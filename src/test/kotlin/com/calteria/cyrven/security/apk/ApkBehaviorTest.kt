/*
 * Robolectric tests for APK behaviour analysis on a built SMS fixture and a benign fixture. The
 * first test runs the whole pipeline, from ApkDeepStaticAnalyzer.scan through the static rules and
 * behaviour proofs to AntivixApkVerdictV25.detect. The second reads classes.dex directly and fills
 * a map of per-method facts with AntivixDexV25. It then runs AntivixFlowV28.solve over that map
 * inside the same scan budget. The last two tests check the call classifier on its own and the
 * device analysis path, which works on captured file snapshots.
 */
package com.calteria.cyrven.security.apk

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkBehaviorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // fixture-sms.apk (src/test/resources/apk/build-fixture.sh): an SMS_RECEIVED receiver that reads
    // the message body through a helper, uploads it through another, sends an SMS to a literal
    // number and aborts the broadcast; Paths holds two more uploads and a component hiding call that
    // no component reaches.
    private fun fixture(name: String): File = File(context.cacheDir, name).also { out ->
        javaClass.getResourceAsStream("/apk/$name")!!.use { input -> out.outputStream().use { input.copyTo(it) } }
    }

    /**
     * Method keys use the DEX descriptor form class;->name(parameters)return, the same strings
     * that AntivixDexV25 uses as keys of the facts map.
     */
    private val receive = "Lcom/example/sms/SmsReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V"
    private val body = "Lcom/example/sms/SmsReceiver;->body(Landroid/telephony/SmsMessage;)Ljava/lang/String;"
    private val upload = "Lcom/example/sms/SmsReceiver;->upload(Ljava/lang/String;)V"
    private val viaBranch = "Lcom/example/sms/Paths;->viaBranch(Landroid/telephony/SmsMessage;I)V"
    private val overwritten = "Lcom/example/sms/Paths;->overwritten(Landroid/telephony/SmsMessage;)V"
    private val hide = "Lcom/example/sms/Paths;->hide(Landroid/content/Context;)V"

    @Test
    fun smsCodeGivesCapabilityRuleAndBehaviourProof() {
        val apk = fixture("fixture-sms.apk")
        val deep = ApkDeepStaticAnalyzer.scan(context, Uri.fromFile(apk))
        assertTrue(deep.errorMessage, deep.scanned)
        // Reading, sending and hiding SMS plus network access in one call cone.
        assertTrue(deep.rules.map { it.id }.toString(), deep.rules.any { it.id == "SMS_DIVERSION" })
        // Exactly one behaviour proof is expected, not only the presence of this one.
        assertEquals(listOf("SMS_INTERCEPTION_EXFILTRATION"), deep.behaviorProofsV27.map { it.id })
        // The verdict is built from the package name, the payload and certificate hashes and the
        // deep result together.
        val verdict = AntivixApkVerdictV25.detect("com.example.sms", deep.payloadSha256, deep.signingCertificateSha256, deep = deep)
        assertTrue(verdict.malicious)

        // The benign fixture must give no rules, no proofs and no suspicious verdict. This ties
        // the SMS result to the fixture's code rather than to scanning any APK.
        val clean = ApkDeepStaticAnalyzer.scan(context, Uri.fromFile(fixture("fixture-v1v2v3.apk")))
        assertTrue(clean.scanned)
        assertEquals(emptyList<ApkStaticRuleV25>(), clean.rules)
        assertEquals(emptyList<ApkBehaviorProofV27>(), clean.behaviorProofsV27)
        assertFalse(AntivixApkVerdictV25.detect("com.example.fixture", clean.payloadSha256, clean.signingCertificateSha256, deep = clean).suspicious)
    }

    @Test
    fun interpreterCarriesTheMessageAcrossReturnMoveCallAndBranch() {
        // Only the raw classes.dex bytes are taken from the archive, so this test exercises the
        // DEX reader without the manifest or signature steps.
        val dex = ZipFile(fixture("fixture-sms.apk")).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).readBytes() }
        val facts = HashMap<String, MethodFactsV25>()
        // One budget is opened here and closed by use at the end of the block, so the DEX scan and
        // the flow solve share it.
        ScanBudgetV25(ApkScanLimitsV25(), context.cacheDir).use { budget ->
            AntivixDexV25(dex, "classes.dex", budget, facts, LinkedHashSet()).scan()
            assertTrue(facts.getValue(receive).caps.containsAll(setOf(CapV25.SMS_READ, CapV25.SMS_SEND, CapV25.SMS_HIDE)))
            assertEquals(setOf(CapV25.NETWORK), facts.getValue(upload).caps)

            // The helper returns the source; the receiver passes the call's result on to the upload.
            assertTrue(facts.getValue(body).behaviorV27.any { it.kind == "FLOW_RETURN" && it.origin.startsWith("S:SMS:") })
            val events = facts.getValue(receive).behaviorV27
            // Each FLOW_CALL event's binding names its call site. FLOW_ARG events then refer to
            // that site as their target, with binding "0" for the first argument and the producing
            // call as origin.
            val bodyCall = events.single { it.kind == "FLOW_CALL" && it.target == body }.binding
            val uploadCall = events.single { it.kind == "FLOW_CALL" && it.target == upload }.binding
            assertTrue(events.any { it.kind == "FLOW_ARG" && it.target == uploadCall && it.binding == "0" && it.origin == bodyCall })
            // P:0 is the upload method's first parameter, written to a network sink.
            assertTrue(facts.getValue(upload).behaviorV27.any { it.kind == "FLOW_WRITE" && it.origin == "P:0" && it.target.startsWith("S:NET:") })

            // viaBranch and overwritten are handed to the solver as entries alongside the
            // receiver. The result is then filtered to writes of SMS data into a network sink.
            val writes = AntivixFlowV28.solve(facts, facts.keys, setOf(receive, viaBranch, overwritten), emptySet(), emptySet(), budget)
                .filter { it.kind == "FLOW_WRITE" && it.data.startsWith("S:SMS:") && it.destination.startsWith("S:NET:") }
            // A register overwritten by a constant before the call carries nothing.
            assertEquals(setOf(receive, viaBranch), writes.map { it.entryV28 }.toSet())

            // The class constant names the component that the package manager call disables.
            assertTrue(facts.getValue(hide).behaviorV27.any { it.kind == "HIDE" && it.target == "Lcom/example/sms/Paths;" })
        }
    }

    @Test
    fun callClassification() {
        // classify takes the owner class descriptor, the method name and the constant string
        // arguments. For query and exec the argument decides the result, as the pairs below show.
        assertEquals(setOf(CapV25.SMS_SEND), AntivixCallsV25.classify("Landroid/telephony/SmsManager;", "sendTextMessage", listOf("+15550100")))
        assertEquals(setOf(CapV25.SMS_READ), AntivixCallsV25.classify("Landroid/content/ContentResolver;", "query", listOf("content://sms/inbox")))
        assertEquals(emptySet<CapV25>(), AntivixCallsV25.classify("Landroid/content/ContentResolver;", "query", listOf("content://media")))
        // The su command adds ROOT_COMMAND to SHELL, while the ls command gives SHELL alone.
        assertEquals(setOf(CapV25.SHELL, CapV25.ROOT_COMMAND), AntivixCallsV25.classify("Ljava/lang/Runtime;", "exec", listOf("su -c id")))
        assertEquals(setOf(CapV25.SHELL), AntivixCallsV25.classify("Ljava/lang/Runtime;", "exec", listOf("ls /sdcard")))
        assertEquals(emptySet<CapV25>(), AntivixCallsV25.classify("Landroid/util/Log;", "d", listOf("a", "b")))
    }

    @Test
    fun deviceAnalysisOfAnInstalledApkAndOfAPlainFile() {
        val dir = File(context.cacheDir, "device").apply { mkdirs() }
        // apkSet captures one fixture into dir and analyses that snapshot as com.example.sms at
        // SDK 35. It returns the result paired with the snapshot's SHA-256, which is read before
        // use closes the snapshot.
        fun apkSet(name: String) = AntivixSnapshotV39.capture(fixture(name), dir, { true }).use { snapshot ->
            AntivixDeviceAnalysisV39.apkSet(listOf(snapshot), "com.example.sms", { true }, sdkInt = 35, limits = AntivixDeviceLimitsV45.limits()) to snapshot.sha256
        }
        val (sms, hash) = apkSet("fixture-sms.apk")
        assertTrue(sms.limitations.toString(), sms.complete)
        assertTrue(sms.suspicious)
        assertTrue(sms.reasons.single().startsWith("Mesaj yönlendirme riski"))
        assertEquals(listOf(hash), sms.inputHashes)
        // The expected count of methods that the device analysis read from the SMS fixture.
        assertEquals(7, sms.methodCount)

        val (clean, _) = apkSet("fixture-v1v2v3.apk")
        assertTrue(clean.complete)
        assertFalse(clean.suspicious || clean.malicious)

        // A text file goes through file instead of apkSet and is expected to get only a hash
        // inspection.
        val text = File(dir, "notes.txt").apply { writeText("plain") }
        val plain = AntivixSnapshotV39.capture(text, dir, { true }).use {
            AntivixDeviceAnalysisV39.file(it, dir, { true }, sdkInt = 35, limits = AntivixDeviceLimitsV45.limits())
        }
        assertEquals("HASH_ONLY", plain.inspection)
        assertTrue(plain.complete && !plain.malicious)
    }
}
