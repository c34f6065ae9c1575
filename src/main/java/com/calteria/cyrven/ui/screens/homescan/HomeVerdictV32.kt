package com.calteria.cyrven.ui.screens.homescan

/** Pure V32 presentation model; no coroutines, ViewModels, IO, policy, or engine calls. */
data class HomeVerdictV32(
    val tone: HomeToneV32,
    val title: String,
    val caption: String,
)
