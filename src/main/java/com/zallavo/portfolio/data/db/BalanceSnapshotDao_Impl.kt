package com.zallavo.portfolio.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zallavo.portfolio.data.model.BalanceSnapshot
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

class BalanceSnapshotDao_Impl(
  private val db: RoomDatabase,
) : BalanceSnapshotDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  private val insertAdapterOfBalanceSnapshot: EntityInsertAdapter<BalanceSnapshot> = object :
      EntityInsertAdapter<BalanceSnapshot>() {
        // nullif turns the default id 0 into NULL, so AUTOINCREMENT assigns the key.
        protected override fun createQuery(): String =
            "INSERT OR ABORT INTO `balance_snapshots` (`id`,`accountId`,`balanceUsd`,`rawBalance`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: BalanceSnapshot) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindLong(2, entity.accountId.toLong())
          statement.bindDouble(3, entity.balanceUsd)
          statement.bindDouble(4, entity.rawBalance)
          statement.bindLong(5, entity.timestamp)
        }
      }

  public override suspend fun insert(snapshot: BalanceSnapshot): Long =
      performSuspending(db, false, true) { _connection ->
        insertAdapterOfBalanceSnapshot.insertAndReturnId(_connection, snapshot)
      }

  public override fun getSnapshotsForAccount(accountId: Int): Flow<List<BalanceSnapshot>> =
      createFlow(db, false, arrayOf("balance_snapshots")) { _connection ->
        _connection.prepare("SELECT * FROM balance_snapshots WHERE accountId = ? ORDER BY timestamp ASC").use {
          it.bindLong(1, accountId.toLong())
          readSnapshots(it)
        }
      }

  public override suspend fun getLatestForAccount(accountId: Int): BalanceSnapshot? =
      performSuspending(db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM balance_snapshots WHERE accountId = ? ORDER BY timestamp DESC LIMIT 1").use {
          it.bindLong(1, accountId.toLong())
          readSnapshots(it).firstOrNull()
        }
      }

  public override suspend fun getMostRecent(): BalanceSnapshot? =
      performSuspending(db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM balance_snapshots ORDER BY timestamp DESC LIMIT 1").use {
          readSnapshots(it).firstOrNull()
        }
      }

  public override suspend fun deleteOlderThan(before: Long): Unit =
      performSuspending(db, false, true) { _connection ->
        _connection.prepare("DELETE FROM balance_snapshots WHERE timestamp < ?").use {
          it.bindLong(1, before)
          it.step()
        }
      }

  private fun readSnapshots(stmt: SQLiteStatement): List<BalanceSnapshot> {
    val _id: Int = getColumnIndexOrThrow(stmt, "id")
    val _accountId: Int = getColumnIndexOrThrow(stmt, "accountId")
    val _balanceUsd: Int = getColumnIndexOrThrow(stmt, "balanceUsd")
    val _rawBalance: Int = getColumnIndexOrThrow(stmt, "rawBalance")
    val _timestamp: Int = getColumnIndexOrThrow(stmt, "timestamp")
    val _result: MutableList<BalanceSnapshot> = mutableListOf()
    while (stmt.step()) {
      _result.add(BalanceSnapshot(stmt.getLong(_id).toInt(), stmt.getLong(_accountId).toInt(),
          stmt.getDouble(_balanceUsd), stmt.getDouble(_rawBalance), stmt.getLong(_timestamp)))
    }
    return _result
  }
}
