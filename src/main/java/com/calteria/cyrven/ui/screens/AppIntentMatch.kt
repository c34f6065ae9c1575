/*
 * Records one component's matched pattern and action; data description defaults to null.
 */
package com.calteria.cyrven.ui.screens

data class AppIntentMatch(
    val componentName: String,
    val componentType: String,
    val pattern: String,
    val action: String,
    val dataDescription: String? = null
)
