package com.calteria.cyrven.security.faceguard

class FaceGuardRotationSearch {
    var offset = 0
        private set
    private var misses = 0
    private var lastBaseRotation = -1

    fun rotation(base: Int): Int {
        // Keep the absolute orientation when the base rotation changes
        if (lastBaseRotation != -1 && base != lastBaseRotation) {
            // Keeps base + offset fixed. Base 90 with offset 90 gives 180; moving to base 180
            // makes offset 0, still 180.
            offset = (offset + lastBaseRotation - base + 360) % 360
            misses = 0
        }
        lastBaseRotation = base
        return (base + offset) % 360
    }

    fun observed(singleFace: Boolean) {
        if (singleFace) {
            misses = 0
        } else if (++misses >= 2) {
            // Try the next quarter turn after repeated misses
            offset = (offset + 90) % 360
            misses = 0
        }
    }
}
