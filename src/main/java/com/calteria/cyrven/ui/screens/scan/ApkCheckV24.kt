/*
 * Pairs a check's title and label with a display tone.
 */
package com.calteria.cyrven.ui.screens.scan

data class ApkCheckV24(val title: String, val label: String, val tone: ApkToneV24)
