/*
 * Marks remediated findings as resolved on a deep scan result and recomputes its totals. It keeps
 * the requested findings that can be remediated and are not yet resolved. Their malicious and
 * suspicious counts are removed from the overall totals and from the app, file, APK and document
 * stats through resolveVerifiedV54Subtract. The result is then rescored and their ids are
 * recorded, so repeating the same call changes nothing.
 */
package com.calteria.cyrven.security.homescan

import java.util.Locale

fun HomeDeepScanResult.resolveVerifiedV54(ids: Set<String>): HomeDeepScanResult {
    val resolved = findings.filter {
        it.id in ids && it.id !in resolvedIdsV54 && it.canRemediate
    }
    // Unknown, already resolved or non-remediable ids return the same instance, with score and
    // stats untouched.
    if (resolved.isEmpty()) return this
    // Counts are clamped at zero, so stale totals never go negative.
    val malicious = (maliciousCount - resolved.count { it.kind == HomeFindingKind.MALICIOUS }).coerceAtLeast(0)
    val suspicious = (suspiciousCount - resolved.count {
        it.kind == HomeFindingKind.SUSPICIOUS
    }).coerceAtLeast(0)
    val files = resolved.filter { it.target == HomeFindingTarget.FILE }
    val resolvedSet = resolved.map { it.id }.toSet()
    val remaining = findings.filterNot { it.id in resolvedSet }
    val appStats = appStats.resolveVerifiedV54Subtract(
        resolved.filter { it.target == HomeFindingTarget.APPLICATION }
    )
    val fileStats = fileStats.resolveVerifiedV54Subtract(files)
    // APK files are also files, so they are subtracted from both fileStats and apkStats.
    val apkStats = apkStats.resolveVerifiedV54Subtract(files.filter { it.path?.endsWith(".apk", true) == true })
    val documentExtensions = setOf("pdf", "doc", "xls", "ppt")
    // Only the text after the last dot is compared, ignoring case. For example, a.PDF matches,
    // while a.docx and a.pdf.txt do not.
    val documentStats = documentStats.resolveVerifiedV54Subtract(
        files.filter { it.path?.substringAfterLast('.')?.lowercase(Locale.ROOT) in documentExtensions }
    )
    val checkAttention = checksV39.count { it.needsAttention }
    return copy(
        // Incomplete coverage or a pending rescan counts as one extra warning.
        score = AntivixDevicePolicyV39.score(
            malicious,
            suspicious,
            checkAttention + warningCount + if (coverageV39.incomplete || needsRescanV46) 1 else 0
        ),
        appStats = appStats,
        fileStats = fileStats,
        apkStats = apkStats,
        documentStats = documentStats,
        findings = remaining,
        maliciousTotalV39 = malicious,
        suspiciousTotalV39 = suspicious,
        resolvedIdsV54 = resolvedIdsV54 + resolvedSet
    )
}

private fun HomeScanCategoryStats.resolveVerifiedV54Subtract(
    items: List<HomeScanFinding>
): HomeScanCategoryStats = copy(
    malicious = (malicious - items.count { it.kind == HomeFindingKind.MALICIOUS }).coerceAtLeast(0),
    suspicious = (suspicious - items.count { it.kind == HomeFindingKind.SUSPICIOUS }).coerceAtLeast(0)
)
