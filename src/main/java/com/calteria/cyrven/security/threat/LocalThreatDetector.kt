/*
 * Classifies an installed app as malicious, suspicious or clean using only local data. detect
 * first normalizes the APK hash, certificate fingerprints and permissions. It then looks them up
 * in a normalized copy of LocalThreatDatabase, which is rebuilt only when the database version
 * changes. A hash or certificate hit on a malicious signature returns at once with score 100.
 * Otherwise permission combinations and strong static signal phrases feed the heuristic rules, and
 * only an app that passes every corroboration gate is marked suspicious. Every other input gets a
 * zero-score result whose confidence reflects how much identity metadata was supplied.
 */
package com.calteria.cyrven.security.threat

/**
 * Deterministic threat-intelligence and heuristic matcher.
 *
 * Absolute detection policy:
 * - Exact SHA-256 or malicious certificate match => maximum current score and verdict.
 * - No network reputation is required for an exact indicator match.
 * - Heuristic detection is only produced when multiple independent strong static
 *   indicators corroborate a known-dangerous capability combination.
 * - Weak, obfuscated or single-signal heuristics never produce a "Suspicious"
 *   verdict.
 */
object LocalThreatDetector {

    // Permission names are compared after normalizeText, so they are kept in lowercase.
    private const val ACCESSIBILITY = "android.permission.bind_accessibility_service"
    private const val DEVICE_ADMIN = "android.permission.bind_device_admin"
    private const val INSTALL_PACKAGES = "android.permission.request_install_packages"
    private const val MANAGE_STORAGE = "android.permission.manage_external_storage"
    private const val OVERLAY = "android.permission.system_alert_window"
    private const val READ_SMS = "android.permission.read_sms"
    private const val RECEIVE_BOOT = "android.permission.receive_boot_completed"
    private const val RECEIVE_SMS = "android.permission.receive_sms"
    private const val SEND_SMS = "android.permission.send_sms"

    fun detect(
        packageName: String,
        apkSha256: String?,
        signingCertificateSha256: List<String>,
        requestedPermissions: List<String> = emptyList(),
        staticSignals: List<String> = emptyList(),
        installerPackageName: String? = null,
        isSystemApp: Boolean = false,
        isDebuggable: Boolean = false,
        targetSdk: Int = 0
    ): LocalThreatDetectionResult {
        val normalizedPackage = normalizeText(packageName)
        // A blank hash normalizes to an empty string. It never equals an index entry, because the
        // index drops blanks, but it still counts as present for metadataConfidence below.
        val normalizedApkHash = apkSha256?.let(::normalizeHash)
        // Fingerprints become a set, so formatting variants of one fingerprint, such as
        // colon-separated and plain, collapse to a single entry.
        val normalizedCertificates = signingCertificateSha256
            .asSequence()
            .map(::normalizeHash)
            .filter(String::isNotBlank)
            .toSet()
        val normalizedPermissions = requestedPermissions
            .asSequence()
            .map(::normalizeText)
            .filter(String::isNotBlank)
            .toSet()

        val threatIndex = normalizedThreatIndex()

        // Package-name hits are recorded, but the filter below keeps only matches with a hash or
        // certificate hit, so a known package name alone never selects a signature.
        val exactMatch = threatIndex.mapNotNull { indicator ->
            val matchedHash = normalizedApkHash != null && indicator.sha256.contains(normalizedApkHash)
            val matchedCertificate = normalizedCertificates.any(indicator.certificates::contains)
            val matchedIdentity = normalizedPackage in indicator.packages
            if (matchedHash || matchedCertificate || matchedIdentity) {
                ExactThreatMatch(indicator.signature, matchedHash, matchedCertificate, matchedIdentity)
            } else {
                null
            }
        }.asSequence().filter { match ->
            match.hashMatch || match.certificateMatch
        }.sortedWith(
            compareByDescending<ExactThreatMatch> { it.hashMatch }
                .thenByDescending { it.certificateMatch }
                .thenByDescending {
                    // Confidence is ranked below hash and certificate hits, so a LOW-confidence
                    // hash hit still outranks a HIGH-confidence certificate-only hit, and
                    // riskScore breaks remaining ties.
                    when (it.signature.confidence) {
                        DetectionConfidence.HIGH -> 3
                        DetectionConfidence.MEDIUM -> 2
                        DetectionConfidence.LOW -> 1
                    }
                }
                .thenByDescending { it.signature.riskScore }
        ).firstOrNull()

        // Only the single best match is considered. If its signature is not flagged malicious,
        // detection falls through to the heuristics rather than trying the next match.
        exactMatch?.let { match ->
            val signature = match.signature
            if (signature.malicious) {
                return LocalThreatDetectionResult(
                    malicious = true,
                    suspicious = false,
                    confidence = DetectionConfidence.HIGH,
                    riskScore = 100,
                    evidence = buildList {
                        if (match.hashMatch) add("Exact ${signature.artifactType} SHA-256 threat signature matched: ${signature.threatName}.")
                        if (match.certificateMatch) add("Exact malicious signing-certificate fingerprint matched: ${signature.threatName}.")
                        // Blank family and source strings are skipped so the evidence carries no
                        // empty labels.
                        signature.malwareFamily?.takeIf(String::isNotBlank)?.let { add("Threat family: $it.") }
                        signature.source?.takeIf(String::isNotBlank)?.let { add("Threat intelligence source: $it.") }
                        add("The installed application identity matches a stored malicious indicator.")
                    }.distinct()
                )
            }
        }

        val heuristicFindings = buildHeuristicFindings(
            permissions = normalizedPermissions,
            staticSignals = staticSignals,
            isSystemApp = isSystemApp
        )

        // Each of the three signal kinds must appear, though they may come from different strings
        // in staticSignals.
        val strongStaticExecution = staticSignals.any(::isDynamicCodeSignal) &&
            staticSignals.any(::isCommandExecutionSignal) &&
            staticSignals.any(::isPrivilegedShellSignal)
        val dangerousCapabilities = hasHighImpactCapabilityCombination(normalizedPermissions)
        // A null or unlisted installer counts as unknown.
        val unknownInstaller = !isTrustedInstaller(installerPackageName)
        // Debuggable apps are excluded in the same way as system apps.
        val nonSystemApplication = !isSystemApp && !isDebuggable

        // All five gates must hold, so a trusted installer, a system app or a debuggable app never
        // reaches the suspicious verdict.
        val corroboratedMalice = nonSystemApplication &&
            dangerousCapabilities &&
            strongStaticExecution &&
            unknownInstaller &&
            heuristicFindings.isNotEmpty()

        if (corroboratedMalice) {
            val confidence = DetectionConfidence.HIGH
            // Scores are summed across the rules that fired and then clamped. One 92 finding gives
            // 92, while 96 + 94 gives 190 and is clamped to 99, so this path never reaches the 100
            // used for exact matches.
            val score = heuristicFindings.sumOf { it.score }.coerceIn(85, 99)
            // Evidence from higher-scoring rules comes first, lines shared between rules are
            // dropped, and at most ten lines are kept.
            val reasons = heuristicFindings
                .sortedByDescending { it.score }
                .flatMap { it.evidence }
                .plus("Multiple independent code-level indicators corroborated a high-impact capability combination.")
                .plus("The application was not identified as installed by a trusted app-store installer.")
                .distinct()
                .take(10)

            return LocalThreatDetectionResult(
                malicious = false,
                suspicious = true,
                confidence = confidence,
                riskScore = score,
                evidence = reasons
            )
        }

        // MEDIUM only when an APK hash and at least one non-blank certificate were supplied; this
        // confidence describes the input, not a threat.
        val metadataConfidence = if (normalizedApkHash != null && normalizedCertificates.isNotEmpty()) {
            DetectionConfidence.MEDIUM
        } else {
            DetectionConfidence.LOW
        }

        return LocalThreatDetectionResult(
            malicious = false,
            suspicious = false,
            confidence = metadataConfidence,
            riskScore = 0,
            evidence = emptyList()
        )
    }

    /**
     * Guards rebuilding of the cached index so concurrent callers build it once per database
     * version.
     */
    private val indexLock = Any()

    /**
     * MIN_VALUE forces a build on the first call unless the database reports that same version.
     */
    @Volatile
    private var indexedDatabaseVersion: Long = Long.MIN_VALUE

    @Volatile
    private var cachedThreatIndex: List<NormalizedThreatSignature> = emptyList()

    /**
     * The volatile version is read without locking on the fast path, then rechecked inside the
     * lock before any rebuild.
     */
    private fun normalizedThreatIndex(): List<NormalizedThreatSignature> {
        val currentVersion = LocalThreatDatabase.version()
        if (indexedDatabaseVersion == currentVersion) return cachedThreatIndex
        return synchronized(indexLock) {
            if (indexedDatabaseVersion != currentVersion) {
                // Each signature's hashes, certificates and package names are normalized once
                // here, with blanks removed, so lookups in detect are plain set membership.
                cachedThreatIndex = LocalThreatDatabase.snapshot().map { signature ->
                    NormalizedThreatSignature(
                        signature = signature,
                        sha256 = signature.sha256.asSequence().map(::normalizeHash).filter(String::isNotBlank).toSet(),
                        certificates = signature.certificateSha256.asSequence().map(::normalizeHash).filter(String::isNotBlank).toSet(),
                        packages = signature.knownPackageNames.asSequence().map(::normalizeText).filter(String::isNotBlank).toSet()
                    )
                }
                // This is written after cachedThreatIndex, so a thread that sees the new volatile
                // version on the fast path also sees the new list.
                indexedDatabaseVersion = currentVersion
            }
            cachedThreatIndex
        }
    }

    /**
     * Returns one finding per rule that fires, and several rules can fire together.
     */
    private fun buildHeuristicFindings(
        permissions: Set<String>,
        staticSignals: List<String>,
        isSystemApp: Boolean
    ): List<HeuristicFinding> {
        // System apps never produce findings.
        if (isSystemApp) return emptyList()
        val hasAccessibility = ACCESSIBILITY in permissions
        val hasOverlay = OVERLAY in permissions
        val hasSms = READ_SMS in permissions ||
            RECEIVE_SMS in permissions ||
            SEND_SMS in permissions
        val hasBootPersistence = RECEIVE_BOOT in permissions
        val hasPackageInstall = INSTALL_PACKAGES in permissions
        val hasManageStorage = MANAGE_STORAGE in permissions
        val hasDeviceAdmin = DEVICE_ADMIN in permissions
        // staticSignals are not normalized; the matchers rely on case-insensitive substring tests
        // instead.
        val dynamicCode = staticSignals.any(::isDynamicCodeSignal)
        val commandExecution = staticSignals.any(::isCommandExecutionSignal)
        val privilegedShell = staticSignals.any(::isPrivilegedShellSignal)

        return buildList {
            // Example: accessibility, overlay, SMS receive, boot, install and manage-storage
            // permissions plus all three signal kinds fire this rule, the next rule and the SMS
            // rule, giving findings of 96, 94 and 92.
            if (hasAccessibility && hasOverlay && hasSms && hasBootPersistence && hasPackageInstall &&
                dynamicCode && commandExecution && privilegedShell
            ) {
                add(
                    HeuristicFinding(
                        score = 96,
                        evidence = listOf(
                            "Accessibility + overlay + SMS + boot persistence + package installation capabilities detected.",
                            "Dynamic code loading, command execution and privileged shell/install indicators independently corroborate the capability chain."
                        )
                    )
                )
            }
            if (hasAccessibility && hasOverlay && hasPackageInstall && hasManageStorage &&
                dynamicCode && commandExecution && privilegedShell
            ) {
                add(
                    HeuristicFinding(
                        score = 94,
                        evidence = listOf(
                            "Accessibility + overlay + package installation + broad storage capabilities detected.",
                            "Dynamic code loading, command execution and privileged shell/install indicators independently corroborate the control pattern."
                        )
                    )
                )
            }
            if (hasSms && hasBootPersistence && hasPackageInstall &&
                dynamicCode && commandExecution && privilegedShell
            ) {
                add(
                    HeuristicFinding(
                        score = 92,
                        evidence = listOf(
                            "SMS + boot persistence + package installation capabilities detected.",
                            "Dynamic code loading, command execution and privileged shell/install indicators independently corroborate the persistence pattern."
                        )
                    )
                )
            }
            // Device admin needs only one of overlay or package install.
            if (hasDeviceAdmin && (hasOverlay || hasPackageInstall) && dynamicCode && commandExecution && privilegedShell) {
                add(
                    HeuristicFinding(
                        score = 90,
                        evidence = listOf(
                            "Device-admin capability combined with high-impact UI/package-control capability.",
                            "Dynamic code loading, command execution and privileged shell/install indicators independently corroborate the control pattern."
                        )
                    )
                )
            }
        }
    }

    /**
     * A permission-only check with four combinations and no static signals involved; for example,
     * device admin with overlay alone is enough.
     */
    private fun hasHighImpactCapabilityCombination(permissions: Set<String>): Boolean {
        val hasAccessibility = ACCESSIBILITY in permissions
        val hasOverlay = OVERLAY in permissions
        val hasSms = READ_SMS in permissions ||
            RECEIVE_SMS in permissions ||
            SEND_SMS in permissions
        val hasBoot = RECEIVE_BOOT in permissions
        val hasInstall = INSTALL_PACKAGES in permissions
        val hasStorage = MANAGE_STORAGE in permissions
        val hasDeviceAdmin = DEVICE_ADMIN in permissions

        return (hasAccessibility && hasOverlay && hasInstall) ||
            (hasSms && hasBoot && hasInstall) ||
            (hasDeviceAdmin && (hasOverlay || hasInstall)) ||
            (hasInstall && hasOverlay && hasStorage)
    }

    /**
     * A signal counts only if it contains this marker phrase, and every specific matcher below
     * requires it. So "Strong static indicator: dynamic code loading" satisfies
     * isDynamicCodeSignal, while "dynamic code loading" alone does not.
     */
    private fun isStrongStaticSignal(signal: String): Boolean {
        return signal.contains("strong static indicator", ignoreCase = true)
    }

    private fun isDynamicCodeSignal(signal: String): Boolean {
        return isStrongStaticSignal(signal) && signal.contains("dynamic code", ignoreCase = true)
    }

    private fun isCommandExecutionSignal(signal: String): Boolean {
        return isStrongStaticSignal(signal) && signal.contains("command execution", ignoreCase = true)
    }

    /**
     * Either phrase is accepted as a privileged-shell indicator.
     */
    private fun isPrivilegedShellSignal(signal: String): Boolean {
        return isStrongStaticSignal(signal) && (
            signal.contains("privileged shell", ignoreCase = true) ||
                signal.contains("shell execution", ignoreCase = true)
            )
    }

    /**
     * Names are trimmed and lowercased before comparison. A null installer stays null, which is
     * not in the set, so it is treated as untrusted.
     */
    private fun isTrustedInstaller(installerPackageName: String?): Boolean {
        val installer = installerPackageName?.trim()?.lowercase()
        return installer in setOf(
            "com.android.vending",
            "com.sec.android.app.samsungapps",
            "com.xiaomi.mipicks"
        )
    }

    /**
     * Used for package names and permissions, which are compared in lowercase.
     */
    internal fun normalizeText(value: String): String = value.trim().lowercase()

    /**
     * Null becomes an empty string, and colon and dash separators are removed, so "AB:CD-EF" and
     * "abcdef" normalize to the same value.
     */
    internal fun normalizeHash(value: String?): String {
        return value.orEmpty()
            .trim()
            .lowercase()
            .replace(":", "")
            .replace("-", "")
    }
}
