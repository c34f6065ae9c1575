/*
 * Security levels a Wi-Fi network's type code is sorted into.
 */
package com.calteria.cyrven.security.network

enum class WifiToneV34 { UNKNOWN, ENCRYPTED, STRONG, OPEN, WEAK }
