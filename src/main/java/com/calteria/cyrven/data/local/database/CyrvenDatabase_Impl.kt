/*
 * Implements CyrvenDatabase for Room by creating, validating and clearing the scan_history table
 * and lazily supplying a ScanHistoryDao_Impl. Room uses the delegate from createOpenDelegate when
 * it opens the file: on a fresh file it creates the tables, and on open it checks that the live
 * table matches the expected column list and starts invalidation tracking.
 * createInvalidationTracker names scan_history as the one observed table, which is what lets the
 * DAO's Flow queries emit again after writes. No type converters, auto-migrations, foreign keys or
 * indices are declared.
 */
package com.calteria.cyrven.data.local.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.calteria.cyrven.data.local.dao.ScanHistoryDao
import com.calteria.cyrven.data.local.dao.ScanHistoryDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_TOO_SHORT", "LocalVariableName", "MemberVisibilityCanBePrivate", "SpellCheckingInspection", "TooGenericExceptionThrown", "UNCHECKED_CAST", "ktlint:standard:property-naming"])
public class CyrvenDatabase_Impl : CyrvenDatabase() {
  /**
   * Built on the first scanHistoryDao call and reused after that; lazy's default mode is
   * synchronized, so concurrent first callers get the same DAO.
   */
  private val _scanHistoryDao: Lazy<ScanHistoryDao> = lazy {
    ScanHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the @Database version, and the first string is the identity that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "8e63f4207e3c977fef562e187402bede", "3cc0570d708178f11ea48430dbac6db3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns and their nullability must stay in step with onValidateSchema, or every open
        // fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `severity` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `result` TEXT NOT NULL, `fileName` TEXT, `fileSizeBytes` INTEGER, `mimeType` TEXT, `sha256` TEXT, `securityScore` INTEGER, `riskLevel` TEXT, `privacyScore` INTEGER, `behaviorRisk` INTEGER, `checkupScore` INTEGER, `checkupStatus` TEXT, `findingCount` INTEGER NOT NULL, `highRiskCount` INTEGER NOT NULL, `criticalRiskCount` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // OR REPLACE overwrites an existing row with the same id instead of failing if this runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8e63f4207e3c977fef562e187402bede')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only scan_history is dropped and room_master_table stays; a destructive fallback calls
        // this before it recreates the tables.
        connection.execSQL("DROP TABLE IF EXISTS `scan_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This must run on every open so that writes reach the invalidation tracker and observing
        // Flows refresh.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration; no FTS table is declared
        // here.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo and compares it with what TableInfo.read finds in the file;
      // on a mismatch it returns false with both descriptions, and Room then refuses to open the
      // database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsScanHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The third argument is NOT NULL and the fourth is the primary-key position, so id has 1
        // and every other column has 0.
        _columnsScanHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // From fileName through checkupStatus the columns are nullable (false), matching the
        // CREATE statement, which omits NOT NULL for them.
        _columnsScanHistory.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("securityScore", TableInfo.Column("securityScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("riskLevel", TableInfo.Column("riskLevel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("privacyScore", TableInfo.Column("privacyScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("behaviorRisk", TableInfo.Column("behaviorRisk", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("checkupScore", TableInfo.Column("checkupScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("checkupStatus", TableInfo.Column("checkupStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three counters are NOT NULL again, as they are in the CREATE statement.
        _columnsScanHistory.put("findingCount", TableInfo.Column("findingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("highRiskCount", TableInfo.Column("highRiskCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanHistory.put("criticalRiskCount", TableInfo.Column("criticalRiskCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScanHistory: TableInfo = TableInfo("scan_history", _columnsScanHistory, _foreignKeysScanHistory, _indicesScanHistory)
        val _existingScanHistory: TableInfo = TableInfo.read(connection, "scan_history")
        // A difference in any column's name, type, nullability or key position makes the two
        // differ, so validation fails.
        if (!_infoScanHistory.equals(_existingScanHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scan_history(com.calteria.cyrven.data.local.entity.ScanHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoScanHistory + """
              |
              | Found:
              |""".trimMargin() + _existingScanHistory)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The trailing name is the only table whose changes are tracked; the shadow-table and view
    // maps stay empty.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "scan_history")
  }

  public override fun clearAllTables() {
    // The false flag records that this database has no foreign keys when it empties scan_history.
    super.performClear(false, "scan_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Records the converters that ScanHistoryDao reports it needs, so Room can check them against
    // the ones added on the builder.
    _typeConvertersMap.put(ScanHistoryDao::class, ScanHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both this set and the list below are empty because no auto-migrations are declared, so
   * upgrades rely on the builder's destructive fallback.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO that _scanHistoryDao holds.
   */
  public override fun scanHistoryDao(): ScanHistoryDao = _scanHistoryDao.value
}
