/*
 * Saves, reads and deletes scan history rows in the `scan_history` table through a Room database.
 * Two adapters, built once in `init`, hold the insert and delete SQL and copy an entity's fields
 * into statement parameters; `insertScan` and `deleteScan` pass them a connection that
 * `performSuspending` opens for writing. `getAllScans` and `getRecentScans` wrap a SELECT in
 * `createFlow` keyed on `scan_history`, so a collector gets a new list after writes to that table,
 * while `getScanById` reads once. Every reader maps the same twenty columns by name into the
 * `ScanHistoryEntity` constructor by position, so the column list, bind order and constructor
 * order must change together.
 */
package com.calteria.cyrven.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Takes the database once at construction and routes every insert, delete and query below through
 * it; the instance holds no other state besides the two adapters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "ARRAY_EQUALITY_OPERATOR_CAN_BE_REPLACED_WITH_EQUALS_CALL")
public class ScanHistoryDao_Impl(
  __db: RoomDatabase,
) : ScanHistoryDao {
  /**
   * Source of every connection used here: `performSuspending` and `createFlow` both take it to
   * open a connection and, for flows, to watch the `scan_history` table for changes.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every `insertScan` call; it owns the INSERT text and the mapping from entity fields
   * to the twenty parameter slots.
   */
  private val __insertAdapterOfScanHistoryEntity: EntityInsertAdapter<ScanHistoryEntity>

  /**
   * Reused by every `deleteScan` call; it matches rows on `id` alone.
   */
  private val __deleteAdapterOfScanHistoryEntity: EntityDeleteOrUpdateAdapter<ScanHistoryEntity>
  /**
   * Builds both adapters before any method can run, so the fields are set exactly once and every
   * call shares the same SQL text.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfScanHistoryEntity = object : EntityInsertAdapter<ScanHistoryEntity>() {
      // `nullif(?, 0)` turns a bound id of 0 into NULL, which for an integer primary key makes
      // SQLite choose a new key; any other id is stored as given. With OR REPLACE, writing id 42
      // when row 42 exists replaces that row instead of failing, while id 0 always adds a new row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scan_history` (`id`,`timestamp`,`eventType`,`severity`,`title`,`description`,`result`,`fileName`,`fileSizeBytes`,`mimeType`,`sha256`,`securityScore`,`riskLevel`,`privacyScore`,`behaviorRisk`,`checkupScore`,`checkupStatus`,`findingCount`,`highRiskCount`,`criticalRiskCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 20 follow the column list in the INSERT above one for one; adding
      // or moving a column means renumbering every bind after it.
      protected override fun bind(statement: SQLiteStatement, entity: ScanHistoryEntity) {
        // Bound unchanged even when 0, because the SQL's `nullif` handles the 0 case.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.eventType)
        statement.bindText(4, entity.severity)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.description)
        statement.bindText(7, entity.result)
        // Each nullable field is checked first so an absent value is written as SQL NULL, not as
        // an empty string or 0; readers below rely on that NULL to give back null.
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFileName)
        }
        val _tmpFileSizeBytes: Long? = entity.fileSizeBytes
        if (_tmpFileSizeBytes == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpFileSizeBytes)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMimeType)
        }
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSha256)
        }
        // Scores are Kotlin Ints, but `SQLiteStatement` binds integers as Long, so each is
        // widened; a null score stays NULL rather than becoming 0.
        val _tmpSecurityScore: Int? = entity.securityScore
        if (_tmpSecurityScore == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpSecurityScore.toLong())
        }
        val _tmpRiskLevel: String? = entity.riskLevel
        if (_tmpRiskLevel == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRiskLevel)
        }
        val _tmpPrivacyScore: Int? = entity.privacyScore
        if (_tmpPrivacyScore == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpPrivacyScore.toLong())
        }
        val _tmpBehaviorRisk: Int? = entity.behaviorRisk
        if (_tmpBehaviorRisk == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpBehaviorRisk.toLong())
        }
        val _tmpCheckupScore: Int? = entity.checkupScore
        if (_tmpCheckupScore == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpCheckupScore.toLong())
        }
        val _tmpCheckupStatus: String? = entity.checkupStatus
        if (_tmpCheckupStatus == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpCheckupStatus)
        }
        // The three counts are non-nullable, so they are always bound as numbers with no NULL
        // branch.
        statement.bindLong(18, entity.findingCount.toLong())
        statement.bindLong(19, entity.highRiskCount.toLong())
        statement.bindLong(20, entity.criticalRiskCount.toLong())
      }
    }
    // Only the id is bound, so any entity carrying the right id deletes the stored row, whatever
    // its other fields hold.
    this.__deleteAdapterOfScanHistoryEntity = object : EntityDeleteOrUpdateAdapter<ScanHistoryEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `scan_history` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScanHistoryEntity) {
        // If no row has this id the DELETE matches nothing and no error is raised.
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs as a write (`false` for read-only) inside a transaction (`true`) and returns the row id
   * SQLite reports for the insert; for an entity with id 0 this is the key SQLite just assigned,
   * which a caller needs in order to fetch or delete the row later.
   */
  public override suspend fun insertScan(scan: ScanHistoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfScanHistoryEntity.insertAndReturnId(_connection, scan)
    _result
  }

  /**
   * Runs as a write inside a transaction; it returns nothing, so a caller cannot tell whether a
   * row was actually removed.
   */
  public override suspend fun deleteScan(scan: ScanHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfScanHistoryEntity.handle(_connection, scan)
  }

  /**
   * Returns every stored scan, newest `timestamp` first, as a flow that re-runs the whole query
   * each time `scan_history` is written, including writes from `insertScan`, `deleteScan` and
   * `deleteAllScans`.
   */
  public override fun getAllScans(): Flow<List<ScanHistoryEntity>> {
    val _sql: String = "SELECT * FROM scan_history ORDER BY timestamp DESC"
    // The table array tells `createFlow` which table to watch; `false` means the query itself runs
    // without a transaction.
    return createFlow(__db, false, arrayOf("scan_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The `finally` below closes the statement even when a column lookup or row mapping throws,
      // so a failed emission does not leak it.
      try {
        // Column positions are resolved by name once, before the loop, so each row reads by index;
        // `getColumnIndexOrThrow` throws if the table lacks a named column, making a schema
        // mismatch fail here instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfSecurityScore: Int = getColumnIndexOrThrow(_stmt, "securityScore")
        val _columnIndexOfRiskLevel: Int = getColumnIndexOrThrow(_stmt, "riskLevel")
        val _columnIndexOfPrivacyScore: Int = getColumnIndexOrThrow(_stmt, "privacyScore")
        val _columnIndexOfBehaviorRisk: Int = getColumnIndexOrThrow(_stmt, "behaviorRisk")
        val _columnIndexOfCheckupScore: Int = getColumnIndexOrThrow(_stmt, "checkupScore")
        val _columnIndexOfCheckupStatus: Int = getColumnIndexOrThrow(_stmt, "checkupStatus")
        val _columnIndexOfFindingCount: Int = getColumnIndexOrThrow(_stmt, "findingCount")
        val _columnIndexOfHighRiskCount: Int = getColumnIndexOrThrow(_stmt, "highRiskCount")
        val _columnIndexOfCriticalRiskCount: Int = getColumnIndexOrThrow(_stmt, "criticalRiskCount")
        // An empty table gives an empty list, never null.
        val _result: MutableList<ScanHistoryEntity> = mutableListOf()
        // `step()` moves to the next row and returns false after the last one, so the loop runs
        // once per row.
        while (_stmt.step()) {
          val _item: ScanHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEventType: String
          // Non-nullable fields are read without an `isNull` check, since the entity constructor
          // needs a value for each of them.
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          // Nullable columns are tested with `isNull` before reading, so a stored NULL comes back
          // as Kotlin null instead of an empty string or 0.
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSha256: String?
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          }
          val _tmpSecurityScore: Int?
          if (_stmt.isNull(_columnIndexOfSecurityScore)) {
            _tmpSecurityScore = null
          } else {
            // Stored integers come back as Long and are narrowed with `toInt()`, which keeps only
            // the low 32 bits; a value written from an Int, as `insertScan` does, always
            // round-trips unchanged.
            _tmpSecurityScore = _stmt.getLong(_columnIndexOfSecurityScore).toInt()
          }
          val _tmpRiskLevel: String?
          if (_stmt.isNull(_columnIndexOfRiskLevel)) {
            _tmpRiskLevel = null
          } else {
            _tmpRiskLevel = _stmt.getText(_columnIndexOfRiskLevel)
          }
          val _tmpPrivacyScore: Int?
          if (_stmt.isNull(_columnIndexOfPrivacyScore)) {
            _tmpPrivacyScore = null
          } else {
            _tmpPrivacyScore = _stmt.getLong(_columnIndexOfPrivacyScore).toInt()
          }
          val _tmpBehaviorRisk: Int?
          if (_stmt.isNull(_columnIndexOfBehaviorRisk)) {
            _tmpBehaviorRisk = null
          } else {
            _tmpBehaviorRisk = _stmt.getLong(_columnIndexOfBehaviorRisk).toInt()
          }
          val _tmpCheckupScore: Int?
          if (_stmt.isNull(_columnIndexOfCheckupScore)) {
            _tmpCheckupScore = null
          } else {
            _tmpCheckupScore = _stmt.getLong(_columnIndexOfCheckupScore).toInt()
          }
          val _tmpCheckupStatus: String?
          if (_stmt.isNull(_columnIndexOfCheckupStatus)) {
            _tmpCheckupStatus = null
          } else {
            _tmpCheckupStatus = _stmt.getText(_columnIndexOfCheckupStatus)
          }
          val _tmpFindingCount: Int
          // Counts are narrowed the same way but have no NULL branch, matching the non-nullable
          // binds in the insert adapter.
          _tmpFindingCount = _stmt.getLong(_columnIndexOfFindingCount).toInt()
          val _tmpHighRiskCount: Int
          _tmpHighRiskCount = _stmt.getLong(_columnIndexOfHighRiskCount).toInt()
          val _tmpCriticalRiskCount: Int
          _tmpCriticalRiskCount = _stmt.getLong(_columnIndexOfCriticalRiskCount).toInt()
          // Arguments are passed by position, so their order must match the `ScanHistoryEntity`
          // constructor exactly; swapping two fields of the same type, such as `title` and
          // `description`, would compile but put the values in the wrong places.
          _item = ScanHistoryEntity(_tmpId,_tmpTimestamp,_tmpEventType,_tmpSeverity,_tmpTitle,_tmpDescription,_tmpResult,_tmpFileName,_tmpFileSizeBytes,_tmpMimeType,_tmpSha256,_tmpSecurityScore,_tmpRiskLevel,_tmpPrivacyScore,_tmpBehaviorRisk,_tmpCheckupScore,_tmpCheckupStatus,_tmpFindingCount,_tmpHighRiskCount,_tmpCriticalRiskCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement after the list is built; `createFlow` prepares a fresh one on each
        // re-run.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping and change-watching as `getAllScans`, but SQLite keeps only the first `limit`
   * rows after sorting: with 12 stored scans and a limit of 5 it emits the 5 newest, and a limit
   * of 0 emits an empty list. The limit is fixed when the flow is created, so a different limit
   * needs a new call.
   */
  public override fun getRecentScans(limit: Int): Flow<List<ScanHistoryEntity>> {
    val _sql: String = "SELECT * FROM scan_history ORDER BY timestamp DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("scan_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1, so the single `?` after LIMIT is slot 1.
        var _argIndex: Int = 1
        // The limit is bound as a parameter, not pasted into the SQL, so the query text stays the
        // same for every limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up after binding but before the first `step()`, because names come
        // from the prepared statement, not from a row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfSecurityScore: Int = getColumnIndexOrThrow(_stmt, "securityScore")
        val _columnIndexOfRiskLevel: Int = getColumnIndexOrThrow(_stmt, "riskLevel")
        val _columnIndexOfPrivacyScore: Int = getColumnIndexOrThrow(_stmt, "privacyScore")
        val _columnIndexOfBehaviorRisk: Int = getColumnIndexOrThrow(_stmt, "behaviorRisk")
        val _columnIndexOfCheckupScore: Int = getColumnIndexOrThrow(_stmt, "checkupScore")
        val _columnIndexOfCheckupStatus: Int = getColumnIndexOrThrow(_stmt, "checkupStatus")
        val _columnIndexOfFindingCount: Int = getColumnIndexOrThrow(_stmt, "findingCount")
        val _columnIndexOfHighRiskCount: Int = getColumnIndexOrThrow(_stmt, "highRiskCount")
        val _columnIndexOfCriticalRiskCount: Int = getColumnIndexOrThrow(_stmt, "criticalRiskCount")
        val _result: MutableList<ScanHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScanHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSha256: String?
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          }
          val _tmpSecurityScore: Int?
          if (_stmt.isNull(_columnIndexOfSecurityScore)) {
            _tmpSecurityScore = null
          } else {
            _tmpSecurityScore = _stmt.getLong(_columnIndexOfSecurityScore).toInt()
          }
          val _tmpRiskLevel: String?
          if (_stmt.isNull(_columnIndexOfRiskLevel)) {
            _tmpRiskLevel = null
          } else {
            _tmpRiskLevel = _stmt.getText(_columnIndexOfRiskLevel)
          }
          val _tmpPrivacyScore: Int?
          if (_stmt.isNull(_columnIndexOfPrivacyScore)) {
            _tmpPrivacyScore = null
          } else {
            _tmpPrivacyScore = _stmt.getLong(_columnIndexOfPrivacyScore).toInt()
          }
          val _tmpBehaviorRisk: Int?
          if (_stmt.isNull(_columnIndexOfBehaviorRisk)) {
            _tmpBehaviorRisk = null
          } else {
            _tmpBehaviorRisk = _stmt.getLong(_columnIndexOfBehaviorRisk).toInt()
          }
          val _tmpCheckupScore: Int?
          if (_stmt.isNull(_columnIndexOfCheckupScore)) {
            _tmpCheckupScore = null
          } else {
            _tmpCheckupScore = _stmt.getLong(_columnIndexOfCheckupScore).toInt()
          }
          val _tmpCheckupStatus: String?
          if (_stmt.isNull(_columnIndexOfCheckupStatus)) {
            _tmpCheckupStatus = null
          } else {
            _tmpCheckupStatus = _stmt.getText(_columnIndexOfCheckupStatus)
          }
          val _tmpFindingCount: Int
          _tmpFindingCount = _stmt.getLong(_columnIndexOfFindingCount).toInt()
          val _tmpHighRiskCount: Int
          _tmpHighRiskCount = _stmt.getLong(_columnIndexOfHighRiskCount).toInt()
          val _tmpCriticalRiskCount: Int
          _tmpCriticalRiskCount = _stmt.getLong(_columnIndexOfCriticalRiskCount).toInt()
          _item = ScanHistoryEntity(_tmpId,_tmpTimestamp,_tmpEventType,_tmpSeverity,_tmpTitle,_tmpDescription,_tmpResult,_tmpFileName,_tmpFileSizeBytes,_tmpMimeType,_tmpSha256,_tmpSecurityScore,_tmpRiskLevel,_tmpPrivacyScore,_tmpBehaviorRisk,_tmpCheckupScore,_tmpCheckupStatus,_tmpFindingCount,_tmpHighRiskCount,_tmpCriticalRiskCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single scan once, with no change tracking: `true` marks the work as read-only and
   * `false` means no transaction, unlike the write methods.
   */
  public override suspend fun getScanById(id: Long): ScanHistoryEntity? {
    // `LIMIT 1` stops after the first match, and the code below steps only once.
    val _sql: String = "SELECT * FROM scan_history WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as given; an id of 0 or one never stored simply matches no row.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfSecurityScore: Int = getColumnIndexOrThrow(_stmt, "securityScore")
        val _columnIndexOfRiskLevel: Int = getColumnIndexOrThrow(_stmt, "riskLevel")
        val _columnIndexOfPrivacyScore: Int = getColumnIndexOrThrow(_stmt, "privacyScore")
        val _columnIndexOfBehaviorRisk: Int = getColumnIndexOrThrow(_stmt, "behaviorRisk")
        val _columnIndexOfCheckupScore: Int = getColumnIndexOrThrow(_stmt, "checkupScore")
        val _columnIndexOfCheckupStatus: Int = getColumnIndexOrThrow(_stmt, "checkupStatus")
        val _columnIndexOfFindingCount: Int = getColumnIndexOrThrow(_stmt, "findingCount")
        val _columnIndexOfHighRiskCount: Int = getColumnIndexOrThrow(_stmt, "highRiskCount")
        val _columnIndexOfCriticalRiskCount: Int = getColumnIndexOrThrow(_stmt, "criticalRiskCount")
        val _result: ScanHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSha256: String?
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          }
          val _tmpSecurityScore: Int?
          if (_stmt.isNull(_columnIndexOfSecurityScore)) {
            _tmpSecurityScore = null
          } else {
            _tmpSecurityScore = _stmt.getLong(_columnIndexOfSecurityScore).toInt()
          }
          val _tmpRiskLevel: String?
          if (_stmt.isNull(_columnIndexOfRiskLevel)) {
            _tmpRiskLevel = null
          } else {
            _tmpRiskLevel = _stmt.getText(_columnIndexOfRiskLevel)
          }
          val _tmpPrivacyScore: Int?
          if (_stmt.isNull(_columnIndexOfPrivacyScore)) {
            _tmpPrivacyScore = null
          } else {
            _tmpPrivacyScore = _stmt.getLong(_columnIndexOfPrivacyScore).toInt()
          }
          val _tmpBehaviorRisk: Int?
          if (_stmt.isNull(_columnIndexOfBehaviorRisk)) {
            _tmpBehaviorRisk = null
          } else {
            _tmpBehaviorRisk = _stmt.getLong(_columnIndexOfBehaviorRisk).toInt()
          }
          val _tmpCheckupScore: Int?
          if (_stmt.isNull(_columnIndexOfCheckupScore)) {
            _tmpCheckupScore = null
          } else {
            _tmpCheckupScore = _stmt.getLong(_columnIndexOfCheckupScore).toInt()
          }
          val _tmpCheckupStatus: String?
          if (_stmt.isNull(_columnIndexOfCheckupStatus)) {
            _tmpCheckupStatus = null
          } else {
            _tmpCheckupStatus = _stmt.getText(_columnIndexOfCheckupStatus)
          }
          val _tmpFindingCount: Int
          _tmpFindingCount = _stmt.getLong(_columnIndexOfFindingCount).toInt()
          val _tmpHighRiskCount: Int
          _tmpHighRiskCount = _stmt.getLong(_columnIndexOfHighRiskCount).toInt()
          val _tmpCriticalRiskCount: Int
          _tmpCriticalRiskCount = _stmt.getLong(_columnIndexOfCriticalRiskCount).toInt()
          // Same positional constructor order as in the flow queries; a change to the entity must
          // be made in all three readers.
          _result = ScanHistoryEntity(_tmpId,_tmpTimestamp,_tmpEventType,_tmpSeverity,_tmpTitle,_tmpDescription,_tmpResult,_tmpFileName,_tmpFileSizeBytes,_tmpMimeType,_tmpSha256,_tmpSecurityScore,_tmpRiskLevel,_tmpPrivacyScore,_tmpBehaviorRisk,_tmpCheckupScore,_tmpCheckupStatus,_tmpFindingCount,_tmpHighRiskCount,_tmpCriticalRiskCount)
        } else {
          // A missing id gives null rather than an exception, so callers must handle the absent
          // case.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the whole table in one write transaction; any flow from `getAllScans` or
   * `getRecentScans` that is being collected then re-runs and emits an empty list.
   */
  public override suspend fun deleteAllScans(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM scan_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One `step()` runs the DELETE to completion; it returns no rows, so its result is not
      // checked.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the type converters this DAO needs; the list is empty because every column maps directly
   * to a Long, Int or String field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
