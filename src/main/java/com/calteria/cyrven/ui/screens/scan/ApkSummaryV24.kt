/*
 * Bundles a summary's headline, caption, advice, tone, checks and notes for showing.
 */
package com.calteria.cyrven.ui.screens.scan

data class ApkSummaryV24(
    val title: String,
    val caption: String,
    val advice: String,
    val tone: ApkToneV24,
    val checks: List<ApkCheckV24>,
    val notes: List<ApkNoteV24>
)
