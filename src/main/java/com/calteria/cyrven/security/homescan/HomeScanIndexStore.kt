/*
 * Remembers each scanned file's size and last-modified time in a SQLite table keyed by absolute
 * path, so a later scan can tell which files still match what was recorded. markScanned writes or
 * refreshes rows after files are scanned, and isUnchanged compares a file on disk against its
 * stored row.
 */
package com.calteria.cyrven.security.homescan

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class HomeScanIndexStore(context: Context) {
    private val helper = IndexDbHelper(context.applicationContext)

    fun isUnchanged(file: File): Boolean {
        // Anything that is not a regular file, such as a missing path or a directory, reports true
        // without a database lookup.
        if (!file.isFile) return true
        val path = file.absolutePath
        // Looks up the stored row for this path; a file with no row yet reports false, meaning
        // changed.
        helper.readableDatabase.rawQuery(
            "SELECT size, modified\nFROM file_index\nWHERE path = ?\nLIMIT 1",
            arrayOf(path)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val previousSize = cursor.getLong(0)
            val previousModified = cursor.getLong(1)
            // Both values must match: a stored size of 1024 and time of 5000, checked against a
            // file now 1024 bytes with time 6000, gives false.
            return previousSize == file.length() && previousModified == file.lastModified()
        }
    }

    fun markScanned(files: List<File>) {
        if (files.isEmpty()) return
        val db = helper.writableDatabase
        // One transaction covers the whole batch; endTransaction in finally rolls back every
        // insert if anything throws before setTransactionSuccessful.
        db.beginTransaction()
        try {
            // Non-files are skipped, and CONFLICT_REPLACE overwrites the existing row for the same
            // path, so rescanning a file refreshes its size and time.
            files.forEach { file ->
                if (!file.isFile) return@forEach
                db.insertWithOnConflict(
                    "file_index",
                    null,
                    ContentValues().apply {
                        put("path", file.absolutePath)
                        put("size", file.length())
                        put("modified", file.lastModified())
                        put("scanned_at", System.currentTimeMillis())
                    },
                    android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private class IndexDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE file_index (
                    path TEXT PRIMARY KEY NOT NULL,
                    size INTEGER NOT NULL,
                    modified INTEGER NOT NULL,
                    scanned_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX idx_file_index_modified\nON file_index(modified)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change drops all stored rows, so isUnchanged reports false for every
            // file until it is marked again.
            db.execSQL("DROP TABLE IF EXISTS file_index")
            onCreate(db)
        }
    }

    companion object {
        private const val DB_NAME = "antivix_scan_index.db"
        private const val DB_VERSION = 1
    }
}
