/*
 * Declares the Room database over four entity tables at schema version 1 and hands out one shared
 * instance per process, from which callers obtain the four DAOs.
 */
package com.zallavo.portfolio.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.DailySnapshot
import com.zallavo.portfolio.data.model.Holding

@Database(
    entities = [Account::class, BalanceSnapshot::class, Holding::class, DailySnapshot::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun balanceSnapshotDao(): BalanceSnapshotDao
    abstract fun holdingDao(): HoldingDao
    abstract fun dailySnapshotDao(): DailySnapshotDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Uses the application context so the database does not keep an Activity
                    // alive.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "portfolio_db"
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
