package com.zallavo.portfolio.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zallavo.portfolio.data.model.Holding
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

class HoldingDao_Impl(
  private val db: RoomDatabase,
) : HoldingDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  private val insertAdapterOfHolding: EntityInsertAdapter<Holding> = object :
      EntityInsertAdapter<Holding>() {
        // nullif turns the default id 0 into NULL, so AUTOINCREMENT assigns the key.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `holdings` (`id`,`accountId`,`symbol`,`quantity`,`valueUsd`,`lastUpdated`) VALUES (nullif(?, 0),?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: Holding) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindLong(2, entity.accountId.toLong())
          statement.bindText(3, entity.symbol)
          statement.bindDouble(4, entity.quantity)
          statement.bindDouble(5, entity.valueUsd)
          statement.bindLong(6, entity.lastUpdated)
        }
      }

  public override fun getHoldingsForAccount(accountId: Int): Flow<List<Holding>> =
      createFlow(db, false, arrayOf("holdings")) { _connection ->
        _connection.prepare("SELECT * FROM holdings WHERE accountId = ? ORDER BY symbol ASC, id ASC").use {
          it.bindLong(1, accountId.toLong())
          readHoldings(it)
        }
      }

  public override suspend fun getHoldingsForAccountOnce(accountId: Int): List<Holding> =
      performSuspending(db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM holdings WHERE accountId = ?").use {
          it.bindLong(1, accountId.toLong())
          readHoldings(it)
        }
      }

  public override suspend fun insert(holding: Holding): Long = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfHolding.insertAndReturnId(_connection, holding)
  }

  public override suspend fun upsert(holding: Holding): Unit = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfHolding.insert(_connection, holding)
  }

  public override suspend fun deleteBySymbol(accountId: Int, symbol: String): Unit =
      performSuspending(db, false, true) { _connection ->
        _connection.prepare("DELETE FROM holdings WHERE accountId = ? AND UPPER(symbol) = UPPER(?)").use {
          it.bindLong(1, accountId.toLong())
          it.bindText(2, symbol)
          it.step()
        }
      }

  public override suspend fun deleteForAccount(accountId: Int): Unit =
      performSuspending(db, false, true) { _connection ->
        _connection.prepare("DELETE FROM holdings WHERE accountId = ?").use {
          it.bindLong(1, accountId.toLong())
          it.step()
        }
      }

  private fun readHoldings(stmt: SQLiteStatement): List<Holding> {
    val _id: Int = getColumnIndexOrThrow(stmt, "id")
    val _accountId: Int = getColumnIndexOrThrow(stmt, "accountId")
    val _symbol: Int = getColumnIndexOrThrow(stmt, "symbol")
    val _quantity: Int = getColumnIndexOrThrow(stmt, "quantity")
    val _valueUsd: Int = getColumnIndexOrThrow(stmt, "valueUsd")
    val _lastUpdated: Int = getColumnIndexOrThrow(stmt, "lastUpdated")
    val _result: MutableList<Holding> = mutableListOf()
    while (stmt.step()) {
      _result.add(Holding(stmt.getLong(_id).toInt(), stmt.getLong(_accountId).toInt(),
          stmt.getText(_symbol), stmt.getDouble(_quantity), stmt.getDouble(_valueUsd),
          stmt.getLong(_lastUpdated)))
    }
    return _result
  }
}
