/*
 * Holds one titled scan note with an integer rank, defaulting to the CODE area.
 */
package com.calteria.cyrven.ui.screens.scan

data class ApkNoteV24(val title: String, val text: String, val rank: Int, val area: ApkAreaV24 = ApkAreaV24.CODE)
