package com.calteria.cyrven.ui.screens

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Internal object holding the in-memory icon cache.
 *
 * Decoded [ImageBitmap]s are kept in an LRU cache of **160** entries.
 */
private object AppIconsV33 {
    /**
     * Default sizeOf counts each bitmap as one, so 160 bounds entries, not bytes.
     */
    val cache = LruCache<String, ImageBitmap>(160)
}
