/*
 * Process-wide cache holding at most 96 ImageBitmap entries keyed by string.
 */
package com.calteria.cyrven.ui.screens

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

internal object NetIcons34 {
    val cache = LruCache<String, ImageBitmap>(96)
}
