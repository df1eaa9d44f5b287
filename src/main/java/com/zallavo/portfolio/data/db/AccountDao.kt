/*
 * Reads and writes rows of the accounts table. Each type-filtered read comes as a Flow that emits
 * again when the table changes, or as a one-shot suspend call. Lists are ordered by createdAt
 * ascending, so the oldest accounts come first.
 */
package com.zallavo.portfolio.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zallavo.portfolio.data.model.Account
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    @Insert
    suspend fun insert(account: Account): Long

    @Update
    suspend fun update(account: Account)

    /**
     * Deleting an account also removes its balance_snapshots and holdings rows through the ON
     * DELETE CASCADE foreign keys.
     */
    @Delete
    suspend fun delete(account: Account)

    @Query("SELECT * FROM accounts ORDER BY createdAt ASC")
    fun getAllAccounts(): Flow<List<Account>>

    @Query("SELECT * FROM accounts WHERE type = :type ORDER BY createdAt ASC")
    suspend fun getAccountsByTypeOnce(type: String): List<Account>

    @Query("SELECT * FROM accounts WHERE type = :type ORDER BY createdAt ASC")
    fun getAccountsByType(type: String): Flow<List<Account>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM accounts WHERE id = :id")
    suspend fun getAccountById(id: Int): Account?

    @Query("DELETE FROM accounts WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("SELECT COUNT(*) FROM accounts")
    suspend fun getCount(): Int

    @Query("DELETE FROM accounts WHERE type = :type")
    suspend fun deleteByType(type: String)
}
