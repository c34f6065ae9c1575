/*
 * Loads app icons from the package manager as size-capped Compose bitmaps and keeps recent ones in
 * memory, keyed by package name.
 */
package com.calteria.cyrven.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

internal object AppsIconCache {
    /**
     * With no sizeOf override, each icon counts as one entry, so at most 160 are kept.
     */
    private val cache = object : LruCache<String, ImageBitmap>(160) {}

    fun get(context: Context, packageName: String): ImageBitmap? {
        cache.get(packageName)?.let { return it }
        // Any thrown error, such as an unknown package, yields null and caches nothing.
        return runCatching {
            val drawable = context.packageManager.getApplicationIcon(packageName)
            // Each side caps at 128, and non-positive sizes fall back to 96: 512 becomes 128, -1
            // becomes 96.
            val width = drawable.intrinsicWidth.takeIf { it > 0 }?.coerceAtMost(128) ?: 96
            val height = drawable.intrinsicHeight.takeIf { it > 0 }?.coerceAtMost(128) ?: 96
            drawable.toBitmap(width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
                .also { cache.put(packageName, it) }
        }.getOrNull()
    }
}
