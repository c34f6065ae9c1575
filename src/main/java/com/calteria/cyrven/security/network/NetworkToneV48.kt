/*
 * Three colour tones: blue, green and amber.
 */
package com.calteria.cyrven.security.network

enum class NetworkToneV48 {
    BLUE,
    GREEN,
    AMBER
}
