/*
 * Keeps one portfolio total per date string and reads the rows back ordered by date. Writes go
 * through upsert, so recording the same day twice overwrites the earlier row.
 */
package com.zallavo.portfolio.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zallavo.portfolio.data.model.DailySnapshot
import kotlinx.coroutines.flow.Flow

@Dao
interface DailySnapshotDao {
    @Query("SELECT * FROM daily_snapshots ORDER BY date ASC")
    fun getAll(): Flow<List<DailySnapshot>>

    @Query("SELECT * FROM daily_snapshots ORDER BY date ASC")
    suspend fun getAllOnce(): List<DailySnapshot>

    /**
     * date is compared as text, so this range and deleteOlderThan follow calendar order only if
     * the stored date strings sort chronologically as text.
     */
    @Query("SELECT * FROM daily_snapshots WHERE date >= :since ORDER BY date ASC")
    suspend fun getSince(since: String): List<DailySnapshot>

    /**
     * REPLACE on the date primary key deletes any existing row for that date and inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(snapshot: DailySnapshot)

    @Query("DELETE FROM daily_snapshots WHERE date < :before")
    suspend fun deleteOlderThan(before: String)

    @Query("SELECT * FROM daily_snapshots ORDER BY date DESC LIMIT 1")
    suspend fun getLatest(): DailySnapshot?

    // Highest recorded total across all stored snapshots, and the date it was reached
    @Query("SELECT totalUsd FROM daily_snapshots ORDER BY totalUsd DESC LIMIT 1")
    suspend fun getHighWatermarkTotal(): Double?

    @Query("SELECT date FROM daily_snapshots ORDER BY totalUsd DESC LIMIT 1")
    suspend fun getHighWatermarkDate(): String?
}
