/*
 * Per-category totals: an app count and the highest sensitivity recorded.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyCategorySummary(
    val category: PrivacyCategory,
    val appCount: Int,
    val highestSensitivity: Int
)
