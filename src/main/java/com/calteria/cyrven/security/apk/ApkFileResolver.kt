/*
 * Copies the content behind a Uri into a fixed file in the app cache so it can be read as a plain
 * File, returning null when nothing usable was copied.
 */
package com.calteria.cyrven.security.apk

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class ApkFileResolver(
    private val context: Context
) {

    fun resolve(uri: Uri): File? {
        return try {
            val directory = File(context.cacheDir, "cyrven_apk")

            if (!directory.exists()) {
                directory.mkdirs()
            }

            // Every call uses this same path, so each resolve overwrites the previous copy.
            val file = File(directory, "analysis.apk")

            context.contentResolver
                .openInputStream(uri)
                ?.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                ?: return null

            // A zero-length copy counts as failure.
            if (!file.exists() || file.length() <= 0) {
                null
            } else {
                file
            }
        } catch (e: Exception) {
            null
        }
    }
}
