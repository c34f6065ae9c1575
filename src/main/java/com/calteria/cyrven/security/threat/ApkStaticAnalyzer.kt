/*
 * Scans the DEX files inside an installed app's base and split APKs for runs of printable ASCII,
 * and reports which of its fixed API or shell-command markers appear in them. analyze collects the
 * APK paths and opens each one as a zip. It streams every root-level classesN.dex entry through
 * scanAsciiStrings, which cuts the bytes into printable tokens and hands each token to flushToken
 * for marker matching. All findings go into one set owned by analyze, so a marker seen in several
 * DEX files or APKs is reported once.
 */
package com.calteria.cyrven.security.threat

import android.content.pm.ApplicationInfo
import java.io.InputStream
import java.util.zip.ZipFile

internal object ApkStaticAnalyzer {

    /**
     * One marker to search for, in lowercase dotted form, and the human-readable finding added
     * when that marker appears.
     */
    private data class Signature(
        val marker: String,
        val description: String,
        val strong: Boolean
    )

    /**
     * Matches only whole entry names at the zip root: classes.dex, classes2.dex and classes10.dex
     * match, while lib/classes.dex and classes.dex.bak do not.
     */
    private val dexEntryRegex = Regex("classes(?:[2-9][0-9]*|[1-9][0-9]*)?\\.dex")

    /**
     * Markers must stay lowercase because tokens are lowercased before comparison; a marker
     * containing an uppercase letter could not match.
     */
    private val signatures = listOf(
        Signature(
            marker = "dalvik.system.dexclassloader",
            description = "Strong static indicator: dynamic code loading API (DexClassLoader).",
            strong = true
        ),
        Signature(
            marker = "dalvik.system.inmemorydexclassloader",
            description = "Strong static indicator: in-memory DEX loading API.",
            strong = true
        ),
        Signature(
            marker = "dalvik.system.pathclassloader",
            description = "Strong static indicator: PathClassLoader usage.",
            strong = true
        ),
        Signature(
            marker = "java.lang.processbuilder",
            description = "Strong static indicator: ProcessBuilder command-execution API.",
            strong = true
        ),
        Signature(
            marker = "runtime.exec",
            description = "Strong static indicator: Runtime.exec command execution.",
            strong = true
        ),
        Signature(
            marker = "/system/bin/sh",
            description = "Strong static indicator: shell execution path reference.",
            strong = true
        ),
        Signature(
            marker = "/system/bin/su",
            description = "Strong static indicator: root-shell path reference.",
            strong = true
        ),
        Signature(
            marker = "pm install",
            description = "Strong static indicator: package-install shell command reference.",
            strong = true
        ),
        Signature(
            marker = "am start",
            description = "Potential Activity Manager shell command reference detected.",
            strong = false
        ),
        Signature(
            marker = "dexpathlist",
            description = "Strong static indicator: custom DEX path manipulation reference.",
            strong = true
        ),
        Signature(
            marker = "system.loadlibrary",
            description = "Native code loading API reference detected.",
            strong = false
        ),
        Signature(
            marker = "android.view.accessibility.accessibilitynodeinfo",
            description = "Accessibility UI interaction API reference detected.",
            strong = false
        ),
        Signature(
            marker = "performglobalaction",
            description = "Accessibility global-action API reference detected.",
            strong = false
        ),
        Signature(
            marker = "dispatchgesture",
            description = "Accessibility gesture-dispatch API reference detected.",
            strong = false
        ),
        Signature(
            marker = "android.telephony.smsmanager",
            description = "SMS control API reference detected.",
            strong = false
        ),
        Signature(
            marker = "sendtextmessage",
            description = "SMS sending API reference detected.",
            strong = false
        ),
        Signature(
            marker = "getmessagesfromintent",
            description = "SMS message-receipt API reference detected.",
            strong = false
        ),
        Signature(
            marker = "android.app.admin.deviceadminreceiver",
            description = "Device-admin API reference detected.",
            strong = false
        )
    )

    fun analyze(applicationInfo: ApplicationInfo): List<String> {
        // The base APK comes first, then any non-blank split paths; distinct drops a path that is
        // listed twice.
        val apkPaths = buildList {
            applicationInfo.sourceDir?.let { if (it.isNotBlank()) add(it) }
            applicationInfo.splitSourceDirs
                ?.filter { it.isNotBlank() }
                ?.forEach(::add)
        }.distinct()

        if (apkPaths.isEmpty()) return emptyList()

        // This set keeps insertion order, so results come out in first-seen order and repeated
        // descriptions collapse into one.
        val findings = linkedSetOf<String>()
        apkPaths.forEach { path ->
            runCatching {
                ZipFile(path).use { zip ->
                    zip.entries().asSequence()
                        .filter { entry ->
                            !entry.isDirectory && dexEntryRegex.matches(entry.name)
                        }
                        .forEach { entry ->
                            zip.getInputStream(entry).use { stream ->
                                scanAsciiStrings(
                                    input = stream,
                                    findings = findings
                                )
                            }
                        }
                }
            }
        }

        return findings.toList()
    }

    private fun scanAsciiStrings(input: InputStream, findings: MutableSet<String>) {
        // The token survives between 128 KiB chunks, so a string split across two reads is still
        // matched whole.
        val buffer = ByteArray(128 * 1024)
        val token = StringBuilder(256)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream.
            if (read <= 0) break
            for (index in 0 until read) {
                val value = buffer[index].toInt() and 0xFF
                val isPrintable = value in 0x20..0x7E
                if (isPrintable) {
                    // Tokens are capped at 512 characters. Extra printable bytes are dropped until
                    // the next non-printable byte, so only a marker within the first 512
                    // characters of a run is found.
                    if (token.length < 512) {
                        token.append(value.toChar())
                    }
                } else {
                    flushToken(token, findings)
                }
            }
        }
        // Flushes the final run, which has no terminating byte when the stream ends on printable
        // data.
        flushToken(token, findings)
    }

    private fun flushToken(token: StringBuilder, findings: MutableSet<String>) {
        // Runs shorter than four characters are discarded without matching; every marker is longer
        // than that.
        if (token.length < 4) {
            token.setLength(0)
            return
        }

        // Slash-separated and smali-style references are compared in dotted form
        val value = token.toString().lowercase().replace('/', '.').replace("->", ".")
        // Example: the type string Ldalvik/system/DexClassLoader; becomes
        // ldalvik.system.dexclassloader;, which contains the DexClassLoader marker. Every
        // signature whose marker is contained adds its description, so one token can yield several
        // findings.
        signatures.forEach { signature ->
            if (value.contains(signature.marker.replace('/', '.'))) {
                findings += signature.description
            }
        }
        // Clearing the builder reuses its storage for the next run.
        token.setLength(0)
    }
}
