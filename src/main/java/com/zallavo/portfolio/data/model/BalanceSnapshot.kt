/*
 * Stores timestamped balances for each account, keeping a USD figure next to the raw amount.
 */
package com.zallavo.portfolio.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an account also deletes its snapshots, and the two indexes serve lookups by account and
 * by time.
 */
@Entity(
    tableName = "balance_snapshots",
    foreignKeys = [ForeignKey(
        entity = Account::class,
        parentColumns = ["id"],
        childColumns = ["accountId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("accountId"), Index("timestamp")]
)
data class BalanceSnapshot(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val accountId: Int,
    val balanceUsd: Double,
    val rawBalance: Double,
    val timestamp: Long = System.currentTimeMillis()
)
