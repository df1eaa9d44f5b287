/*
 * Maps the accounts table; Room assigns a new id when a row is inserted with id 0, and snapshot
 * and holding rows reference that id.
 */
package com.zallavo.portfolio.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class Account(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val label: String,
    val identifier: String,
    val institutionName: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
