package com.calteria.cyrven.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved scan event in table scan_history. The column order, types and nullability follow
 * CyrvenDatabase_Impl (CREATE TABLE) and ScanHistoryDao_Impl (positional constructor call).
 */
@Entity(tableName = "scan_history")
data class ScanHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,
    val eventType: String,
    val severity: String,
    val title: String,
    val description: String,
    val result: String,
    val fileName: String? = null,
    val fileSizeBytes: Long? = null,
    val mimeType: String? = null,
    val sha256: String? = null,
    val securityScore: Int? = null,
    val riskLevel: String? = null,
    val privacyScore: Int? = null,
    val behaviorRisk: Int? = null,
    val checkupScore: Int? = null,
    val checkupStatus: String? = null,
    val findingCount: Int,
    val highRiskCount: Int,
    val criticalRiskCount: Int
)
