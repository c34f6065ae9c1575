/*
 * Bundles titles, description and recommendation text with one display tone.
 */
package com.calteria.cyrven.ui.screens

data class AppStatusV33(
    val title: String,
    val shortTitle: String,
    val description: String,
    val recommendation: String,
    val tone: AppToneV33
)
