/*
 * Passes scan-history inserts, lookups and deletions straight through to ScanHistoryDao with no
 * caching or mapping; the two list queries return Flows, while the insert, lookup and delete calls
 * are suspend functions.
 */
package com.calteria.cyrven.data.repository

import com.calteria.cyrven.data.local.dao.ScanHistoryDao
import com.calteria.cyrven.data.local.entity.ScanHistoryEntity
import kotlinx.coroutines.flow.Flow

class ScanHistoryRepository(private val dao: ScanHistoryDao) {
    /**
     * Returns whatever Long the DAO insert produces.
     */
    suspend fun insertScan(scan: ScanHistoryEntity): Long = dao.insertScan(scan)

    fun getAllScans(): Flow<List<ScanHistoryEntity>> = dao.getAllScans()

    fun getRecentScans(limit: Int): Flow<List<ScanHistoryEntity>> = dao.getRecentScans(limit)

    suspend fun getScanById(id: Long) = dao.getScanById(id)

    suspend fun deleteScan(scan: ScanHistoryEntity) {
        dao.deleteScan(scan)
    }

    suspend fun deleteAllScans() {
        dao.deleteAllScans()
    }
}
