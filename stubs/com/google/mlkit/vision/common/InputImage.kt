// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which no registry here
// serves: only the members this app calls.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270))
            return InputImage(image, rotationDegrees)
        }
    }
}
