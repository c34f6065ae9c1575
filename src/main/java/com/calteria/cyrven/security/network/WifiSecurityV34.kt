/*
 * Maps an integer security type code to a display tone.
 */
package com.calteria.cyrven.security.network

object WifiSecurityV34 {
    /**
     * Codes outside the listed values, including negatives, yield UNKNOWN.
     */
    fun tone(type: Int) = when (type) {
        0 -> WifiToneV34.OPEN
        1 -> WifiToneV34.WEAK
        2, 3, 6, 7, 8, 10, 11 -> WifiToneV34.ENCRYPTED
        4, 5, 9, 12, 13 -> WifiToneV34.STRONG
        else -> WifiToneV34.UNKNOWN
    }
}
