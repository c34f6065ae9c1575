/*
 * A category-based score, plus how many categories were counted and their peak sensitivity.
 */
package com.calteria.cyrven.security.privacy

data class PrivacyScoreResult(
    val score: Int,
    val analyzedCategoryCount: Int,
    val highestSensitivity: Int
)
