/*
 * Keeps one row per date string, its primary key, with a total and bitcoin, plaid and manual USD
 * figures.
 */
package com.zallavo.portfolio.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_snapshots")
data class DailySnapshot(
    @PrimaryKey val date: String,
    val totalUsd: Double,
    val bitcoinUsd: Double,
    val plaidUsd: Double,
    val manualUsd: Double,
    val timestamp: Long = System.currentTimeMillis()
)
