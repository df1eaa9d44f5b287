/*
 * Stores balance readings per account and reads them back by timestamp, either as a live Flow of
 * one account's full history or as that account's single newest reading.
 */
package com.zallavo.portfolio.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zallavo.portfolio.data.model.BalanceSnapshot
import kotlinx.coroutines.flow.Flow

@Dao
interface BalanceSnapshotDao {
    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(snapshot: BalanceSnapshot): Long

    @Query("SELECT * FROM balance_snapshots WHERE accountId = :accountId ORDER BY timestamp ASC")
    fun getSnapshotsForAccount(accountId: Int): Flow<List<BalanceSnapshot>>

    /**
     * Returns null when the account has no snapshots.
     */
    @Query("SELECT * FROM balance_snapshots WHERE accountId = :accountId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestForAccount(accountId: Int): BalanceSnapshot?

    @Query("SELECT * FROM balance_snapshots ORDER BY timestamp DESC LIMIT 1")
    suspend fun getMostRecent(): BalanceSnapshot?

    @Query("DELETE FROM balance_snapshots WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long)
}
