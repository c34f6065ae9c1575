/*
 * Holds one scan result: what was found, its kind and target, the related file path or package,
 * supporting evidence, and whether it can be remediated.
 */
package com.calteria.cyrven.security.homescan

data class HomeScanFinding(
    val id: String,
    val title: String,
    val description: String,
    val kind: HomeFindingKind,
    val target: HomeFindingTarget,
    val path: String? = null,
    val packageName: String? = null,
    val evidence: List<String> = emptyList(),
    val canRemediate: Boolean = false,
    val verifiedHashV39: String = "",
    val packageVersionV39: Long = -1L,
    val packageIdentityV39: String = ""
)
