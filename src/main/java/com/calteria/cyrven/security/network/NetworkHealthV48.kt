/*
 * Groups three text fields with a NetworkToneV48 tone into one immutable value.
 */
package com.calteria.cyrven.security.network

data class NetworkHealthV48(
    val badge: String,
    val title: String,
    val description: String,
    val tone: NetworkToneV48
)
