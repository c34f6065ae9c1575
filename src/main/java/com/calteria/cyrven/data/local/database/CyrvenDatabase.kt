/*
 * Defines a Room database holding the scan-history table and lazily builds one shared instance for
 * the whole process.
 */
package com.calteria.cyrven.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calteria.cyrven.data.local.dao.ScanHistoryDao
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity

@Database(entities = [ScanHistoryEntity::class], version = 2, exportSchema = false)
abstract class CyrvenDatabase : RoomDatabase() {

    abstract fun scanHistoryDao(): ScanHistoryDao

    companion object {
        @Volatile
        private var Instance: CyrvenDatabase? = null

        fun getInstance(context: Context): CyrvenDatabase {
            // Rechecked under the lock so threads racing past the first check build just one
            // database; @Volatile lets them see the stored instance.
            return Instance ?: synchronized(this) {
                // Without a matching migration, a schema version change drops and recreates the
                // tables, losing stored history.
                Instance ?: Room.databaseBuilder(context.applicationContext, CyrvenDatabase::class.java, "cyrven_database")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { Instance = it }
            }
        }
    }
}
