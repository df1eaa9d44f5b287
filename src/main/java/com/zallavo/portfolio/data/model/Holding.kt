/*
 * Records the quantity and USD value of each symbol held in an account.
 */
package com.zallavo.portfolio.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent account also deletes its holdings, and the accountId index serves
 * per-account queries.
 */
@Entity(
    tableName = "holdings",
    foreignKeys = [ForeignKey(
        entity = Account::class,
        parentColumns = ["id"],
        childColumns = ["accountId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("accountId")]
)
data class Holding(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val accountId: Int,
    val symbol: String,
    val quantity: Double,
    val valueUsd: Double,
    val lastUpdated: Long = System.currentTimeMillis()
)
