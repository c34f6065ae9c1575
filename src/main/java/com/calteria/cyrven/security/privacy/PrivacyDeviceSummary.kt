/*
 * Pairs per-category privacy summaries with one device-wide count of sensitive accesses.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyDeviceSummary(
    val categories: List<PrivacyCategorySummary>,
    val totalSensitiveAccesses: Int
)
