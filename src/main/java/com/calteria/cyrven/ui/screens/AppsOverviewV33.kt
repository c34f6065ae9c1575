/*
 * Header data for an apps list: title, tone, counts, scan state and an optional percent.
 */
package com.calteria.cyrven.ui.screens

data class AppsOverviewV33(
    val title: String,
    val subtitle: String,
    val tone: AppToneV33,
    val total: Int,
    val malicious: Int,
    val suspicious: Int,
    val incomplete: Int,
    val scanning: Boolean,
    val percent: Int?
)
