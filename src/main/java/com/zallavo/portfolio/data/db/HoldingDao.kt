package com.zallavo.portfolio.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zallavo.portfolio.data.model.Holding
import kotlinx.coroutines.flow.Flow

@Dao
interface HoldingDao {

    // Tie-break by id so holdings with the same symbol emit in a stable order.
    @Query("SELECT * FROM holdings WHERE accountId = :accountId ORDER BY symbol ASC, id ASC")
    fun getHoldingsForAccount(accountId: Int): Flow<List<Holding>>

    /** Non-flow snapshot for one-shot reads. */
    @Query("SELECT * FROM holdings WHERE accountId = :accountId")
    suspend fun getHoldingsForAccountOnce(accountId: Int): List<Holding>

    /**
     * REPLACE removes any row that clashes on a key before inserting. The returned Long is the new
     * row's rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(holding: Holding): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(holding: Holding)

    /**
     * UPPER on both sides makes the match case-insensitive, so every case variant of the symbol in
     * that account is removed. SQLite's built-in UPPER folds only ASCII letters.
     */
    @Query("DELETE FROM holdings WHERE accountId = :accountId AND UPPER(symbol) = UPPER(:symbol)")
    suspend fun deleteBySymbol(accountId: Int, symbol: String)

    /** Bulk wipe of all holdings for one account. */
    @Query("DELETE FROM holdings WHERE accountId = :accountId")
    suspend fun deleteForAccount(accountId: Int)
}
