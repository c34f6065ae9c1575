/*
 * Keeps a device scan's state in a private SQLite file: generic encrypted records keyed by type
 * and id, a task queue and a directory queue. Every body is encrypted before it is written and
 * decrypted on read. A Keystore key protects most records, and a per-instance in-memory key
 * protects task and dir bodies. Callers fill the queues with addDir and addTask, claim work with
 * nextDir and nextTask, and record results with finish. Counts, stats and findings are then read
 * back from the task columns and bodies, and batch groups writes into one transaction.
 */
package com.calteria.cyrven.security.homescan

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.calteria.cyrven.security.apk.DeviceAnalysisV39

import java.io.Closeable
import java.io.File
import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import kotlin.io.use

import org.json.JSONArray
import org.json.JSONObject

class DeviceStoreV39(context: Context) : Closeable {
    private val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
    /**
     * Created on first use and shared by later instances through the Keystore alias; the
     * process-wide keyLock stops two instances from both generating a key at once.
     */
    private val secret by lazy {
        synchronized(keyLock) {
            (keyStore.getKey("antivix_device_v39", null) as? SecretKey)
                ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                "antivix_device_v39",
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setKeySize(256)
                                .setUserAuthenticationRequired(false)
                                .build(),
                        )
                    }
                    .generateKey()
        }
    }
    private val cipher = DeviceCipherV39 { secret }

    // In-memory key: task and dir records only need to be readable by this instance.
    private val inventoryCipherV42 by lazy {
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
            .apply { init(256) }.generateKey()
        DeviceCipherV39 { key }
    }

    /**
     * Task and dir bodies written by an earlier instance cannot be decoded here, so any decode of
     * such rows fails until resetInventory clears them.
     */
    private fun recordCipherV42(type: String): DeviceCipherV39 =
        if (type == "task" || type == "dir") inventoryCipherV42 else cipher

    private val helper: SQLiteOpenHelper = object : SQLiteOpenHelper(
        context,
        File(context.noBackupFilesDir, "antivix_device_v39.sqlite").absolutePath,
        null,
        1,
    ) {
        override fun onConfigure(db: SQLiteDatabase) {
            // If SQLite does not confirm secure_delete as 1, check throws and the database does
            // not open.
            db.rawQuery("PRAGMA secure_delete=ON", null).use { check(it.moveToFirst() && it.getInt(0) == 1) }
        }
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE records (type TEXT NOT NULL,id TEXT NOT NULL,time INTEGER NOT NULL,body BLOB NOT NULL,PRIMARY KEY(type,id))")
            // The done column moves from 0 (queued) to 2 (claimed by nextTask) to 1 (finished by
            // finish); complete, malicious and suspicious are plain copies of the analysis flags
            // for counting.
            db.execSQL("CREATE TABLE tasks (id TEXT PRIMARY KEY,priority INTEGER NOT NULL,body BLOB NOT NULL,done INTEGER NOT NULL DEFAULT 0,kind TEXT NOT NULL,complete INTEGER NOT NULL DEFAULT 0,malicious INTEGER NOT NULL DEFAULT 0,suspicious INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX tasks_work ON tasks(done,priority,id)")
            db.execSQL("CREATE TABLE dirs (id TEXT PRIMARY KEY,body BLOB NOT NULL,done INTEGER NOT NULL DEFAULT 0)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The schema only exists at version 1, so any version change throws instead of
            // migrating.
            error("Tarama verisi sürümü desteklenmiyor.")
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // Runs on every open, so databases created without this index gain it too.
            db.execSQL("CREATE INDEX IF NOT EXISTS dirs_work_v41 ON dirs(done,id)")
        }
    }
    private val db get() = helper.writableDatabase

    /**
     * The type:id label is passed with the plaintext, and decode must pass the same label, so a
     * body is read back only under the type and id it was written with.
     */
    private fun encode(type: String, id: String, json: JSONObject): ByteArray =
        recordCipherV42(type).encrypt("$type:$id", json.toString().toByteArray())

    private fun decode(type: String, id: String, bytes: ByteArray): JSONObject =
        JSONObject(recordCipherV42(type).decrypt("$type:$id", bytes).toString(Charsets.UTF_8))

    fun put(type: String, id: String, json: JSONObject) {
        val values = ContentValues().apply {
            put("type", type)
            put("id", id)
            put("time", System.currentTimeMillis())
            put("body", encode(type, id, json))
        }
        // CONFLICT_REPLACE overwrites an existing (type,id) row and refreshes its time, which
        // prune relies on; insert returns -1 only on failure.
        check(db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0)
    }

    fun get(type: String, id: String): JSONObject? = db.query(
        "records",
        arrayOf("body"),
        "type=? AND id=?",
        arrayOf(type, id),
        null,
        null,
        null,
    ).use { cursor -> if (cursor.moveToFirst()) decode(type, id, cursor.getBlob(0)) else null }

    /**
     * Any failure in decrypting or parsing deletes the bad entry and reports a cache miss, so a
     * bad entry is not read again.
     */
    fun cached(key: String): DeviceAnalysisV39? = try {
        get("cache", key)?.let(DeviceJsonV39::analysis)
    } catch (e: Exception) {
        db.delete("records", "type='cache' AND id=?", arrayOf(key))
        null
    }

    fun checkpointPending(): Boolean = try {
        get("state", "checkpoint")?.optBoolean("pending") == true
    } catch (e: Exception) {
        db.delete("records", "type='state' AND id='checkpoint'", null)
        false
    }

    /**
     * Analyses that are not reusable are never cached.
     */
    fun cache(key: String, value: DeviceAnalysisV39) {
        if (value.reusable) put("cache", key, DeviceJsonV39.analysis(value))
    }

    fun resetInventory() {
        db.beginTransaction()
        try {
            db.delete("tasks", null, null)
            db.delete("dirs", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Attempt records are keyed digest(stamp):taskId. In time order they push the matching tasks
     * back by 10, 11, 12 and so on, so with three attempts the oldest gets +10 and the newest +12.
     * nextTask takes the lowest priority first, so already-attempted tasks come after fresh ones.
     */
    fun prioritizeUnvisitedV45(stamp: String) = batch {
        val prefix = "${AntivixDevicePolicyV39.digest(stamp)}:"
        db.query(
            "records",
            arrayOf("id"),
            "type='attempt_v45' AND id LIKE ?",
            arrayOf("$prefix%"),
            null,
            null,
            "time,id",
        ).use { cursor ->
            var next = 10L
            while (cursor.moveToNext()) db.execSQL(
                "UPDATE tasks SET priority=priority+? WHERE id=?",
                arrayOf(next++, cursor.getString(0).substringAfter(':')),
            )
        }
    }

    fun <T> batch(action: () -> T): T {
        // A nested call joins the outer transaction, so only the outermost batch commits. An
        // exception skips setTransactionSuccessful, and the transaction rolls back.
        if (db.inTransaction()) return action()
        db.beginTransaction()
        try {
            return action().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun addTask(id: String, kind: String, priority: Int, json: JSONObject) {
        val values = ContentValues().apply {
            put("id", id)
            put("kind", kind)
            put("priority", priority)
            put("body", encode("task", id, json))
        }
        // An ignored duplicate also returns -1, so the row count tells a duplicate (kept with its
        // old priority and body) apart from a failed insert.
        check(
            db.insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L ||
                countId("tasks", id) > 0
        )
    }

    fun addDir(path: String) {
        // The path digest is the key, so adding the same path twice leaves one row and its done
        // state unchanged.
        val id = AntivixDevicePolicyV39.digest(path)
        val values = ContentValues().apply {
            put("id", id)
            put("body", encode("dir", id, JSONObject().put("path", path)))
        }
        db.insertWithOnConflict("dirs", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Rows come out in digest order, not path order, and are marked done right after reading,
     * outside any transaction. The return inside use is inline, so it leaves nextDir with null.
     */
    fun nextDir(): String? = db.query(
        "dirs",
        arrayOf("id", "body"),
        "done=0",
        null,
        null,
        null,
        "id",
        "1",
    ).use { cursor ->
        if (!cursor.moveToFirst()) return null
        val path = decode("dir", cursor.getString(0), cursor.getBlob(1)).getString("path")
        val mark = ContentValues().apply { put("done", 1) }
        db.update("dirs", mark, "id=?", arrayOf(cursor.getString(0)))
        path
    }

    @Synchronized
    fun nextTask(): Pair<String, JSONObject>? = batch {
        db.query(
            "tasks",
            arrayOf("id", "body"),
            "done=0",
            null,
            null,
            null,
            "priority,id",
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@batch null
            val id = cursor.getString(0)
            val value = decode("task", id, cursor.getBlob(1))
            val mark = ContentValues().apply { put("done", 2) }
            // The done=0 guard plus the check makes a lost claim throw instead of handing out a
            // task twice. A task left at 2 is never returned again.
            check(db.update("tasks", mark, "id=? AND done=0", arrayOf(id)) == 1)
            id to value
        }
    }

    fun finish(id: String, analysis: DeviceAnalysisV39, findings: List<HomeScanFinding>, taskV42: JSONObject? = null) {
        // Passing the body already returned by nextTask avoids a second read and decrypt; the
        // findings key is replaced, not merged.
        val body = (taskV42 ?: getTask(id))
            .put("findings", JSONArray().apply { findings.forEach { put(DeviceJsonV39.finding(it)) } })
        val values = ContentValues().apply {
            put("done", 1)
            put("complete", if (analysis.complete) 1 else 0)
            put("malicious", if (analysis.malicious) 1 else 0)
            put("suspicious", if (analysis.suspicious) 1 else 0)
            put("body", encode("task", id, body))
        }
        check(db.update("tasks", values, "id=?", arrayOf(id)) == 1)
    }

    private fun getTask(id: String): JSONObject = db.query(
        "tasks",
        arrayOf("body"),
        "id=?",
        arrayOf(id),
        null,
        null,
        null,
    ).use { cursor ->
        check(cursor.moveToFirst())
        decode("task", id, cursor.getBlob(0))
    }

    private fun countId(table: String, id: String): Int = db.rawQuery(
        "SELECT COUNT(*) FROM $table WHERE id=?",
        arrayOf(id),
    ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    /**
     * where is pasted into the SQL as given, and only args are bound; the default "1" counts every
     * task.
     */
    fun count(where: String = "1", args: Array<String>? = null): Int =
        db.rawQuery("SELECT COUNT(*) FROM tasks WHERE $where", args).use {
            it.moveToFirst()
            it.getInt(0)
        }

    /**
     * Passed in order: finished and complete, suspicious, malicious, finished but incomplete. The
     * suspicious and malicious counts also include tasks that are not finished.
     */
    fun stats(kind: String) = HomeScanCategoryStats(
        count("kind=? AND done=1 AND complete=1", arrayOf(kind)),
        count("kind=? AND suspicious=1", arrayOf(kind)),
        count("kind=? AND malicious=1", arrayOf(kind)),
        count("kind=? AND done=1 AND complete=0", arrayOf(kind)),
    )

    fun findings(limit: Int = 256, offset: Int = 0): List<HomeScanFinding> {
        val result = mutableListOf<HomeScanFinding>()
        // LIMIT offset,limit pages over tasks, not findings, so the result can hold more than
        // limit entries. Malicious tasks sort first.
        db.query(
            "tasks",
            arrayOf("id", "body"),
            "done=1 AND (malicious=1 OR suspicious=1)",
            null,
            null,
            null,
            "malicious DESC,id",
            "$offset,$limit",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val body = decode("task", cursor.getString(0), cursor.getBlob(1))
                val array = body.optJSONArray("findings") ?: continue
                for (i in 0 until array.length()) result += DeviceJsonV39.finding(array.getJSONObject(i))
            }
        }
        return result
    }

    fun recoveredFindingsV45(
        scanId: String,
        limit: Int = 128,
        excludedIds: Set<String> = emptySet(),
    ): List<HomeScanFinding> {
        val result = mutableListOf<HomeScanFinding>()
        db.query(
            "records",
            arrayOf("id", "body"),
            "type='completed_v45' AND id LIKE ?",
            arrayOf("$scanId:%"),
            null,
            null,
            "id",
        ).use { cursor ->
            while (cursor.moveToNext() && result.size < limit) {
                val body = decode("completed_v45", cursor.getString(0), cursor.getBlob(1))
                val array = body.optJSONArray("findings") ?: continue
                for (i in 0 until array.length()) {
                    val finding = DeviceJsonV39.finding(array.getJSONObject(i))
                    if (finding.id !in excludedIds && result.size < limit) result += finding
                }
            }
        }
        return result
    }

    fun prune() {
        // Removes the listed types older than 30 days (2,592,000,000 ms); state and other records
        // are kept.
        db.delete(
            "records",
            "type IN ('cache','file_hint_v42','completed_v45','attempt_v45') AND time<?",
            arrayOf((System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1_000L).toString()),
        )
    }

    override fun close() = helper.close()

    companion object {
        private const val AndroidKeyStore = "AndroidKeyStore"
        // One lock object for the whole process, not one per instance, because the Keystore alias
        // is shared.
        private val keyLock = Any()
    }
}
