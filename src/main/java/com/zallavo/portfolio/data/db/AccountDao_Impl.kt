package com.zallavo.portfolio.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zallavo.portfolio.data.model.Account
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

class AccountDao_Impl(
  private val db: RoomDatabase,
) : AccountDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  private val insertAdapterOfAccount: EntityInsertAdapter<Account> = object :
      EntityInsertAdapter<Account>() {
        // nullif turns the default id 0 into NULL, so AUTOINCREMENT assigns the key.
        protected override fun createQuery(): String =
            "INSERT OR ABORT INTO `accounts` (`id`,`type`,`label`,`identifier`,`institutionName`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: Account) =
            bindAccount(statement, entity)
      }

  private val updateAdapterOfAccount: EntityDeleteOrUpdateAdapter<Account> = object :
      EntityDeleteOrUpdateAdapter<Account>() {
        protected override fun createQuery(): String =
            "UPDATE OR ABORT `accounts` SET `id` = ?,`type` = ?,`label` = ?,`identifier` = ?,`institutionName` = ?,`createdAt` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: Account) {
          bindAccount(statement, entity)
          statement.bindLong(7, entity.id.toLong())
        }
      }

  private val deleteAdapterOfAccount: EntityDeleteOrUpdateAdapter<Account> = object :
      EntityDeleteOrUpdateAdapter<Account>() {
        protected override fun createQuery(): String = "DELETE FROM `accounts` WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: Account) {
          statement.bindLong(1, entity.id.toLong())
        }
      }

  public override suspend fun insert(account: Account): Long = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfAccount.insertAndReturnId(_connection, account)
  }

  public override suspend fun update(account: Account): Unit = performSuspending(db, false, true) {
      _connection ->
    updateAdapterOfAccount.handle(_connection, account)
  }

  public override suspend fun delete(account: Account): Unit = performSuspending(db, false, true) {
      _connection ->
    deleteAdapterOfAccount.handle(_connection, account)
  }

  public override fun getAllAccounts(): Flow<List<Account>> =
      createFlow(db, false, arrayOf("accounts")) { _connection ->
        _connection.prepare("SELECT * FROM accounts ORDER BY createdAt ASC").use { readAccounts(it) }
      }

  public override suspend fun getAccountsByTypeOnce(type: String): List<Account> =
      performSuspending(db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM accounts WHERE type = ? ORDER BY createdAt ASC").use {
          it.bindText(1, type)
          readAccounts(it)
        }
      }

  public override fun getAccountsByType(type: String): Flow<List<Account>> =
      createFlow(db, false, arrayOf("accounts")) { _connection ->
        _connection.prepare("SELECT * FROM accounts WHERE type = ? ORDER BY createdAt ASC").use {
          it.bindText(1, type)
          readAccounts(it)
        }
      }

  public override suspend fun getAccountById(id: Int): Account? =
      performSuspending(db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM accounts WHERE id = ?").use {
          it.bindLong(1, id.toLong())
          readAccounts(it).firstOrNull()
        }
      }

  public override suspend fun deleteById(id: Int): Unit = performSuspending(db, false, true) {
      _connection ->
    _connection.prepare("DELETE FROM accounts WHERE id = ?").use {
      it.bindLong(1, id.toLong())
      it.step()
    }
  }

  public override suspend fun getCount(): Int = performSuspending(db, true, false) { _connection ->
    _connection.prepare("SELECT COUNT(*) FROM accounts").use {
      if (it.step()) it.getLong(0).toInt() else 0
    }
  }

  public override suspend fun deleteByType(type: String): Unit = performSuspending(db, false, true) {
      _connection ->
    _connection.prepare("DELETE FROM accounts WHERE type = ?").use {
      it.bindText(1, type)
      it.step()
    }
  }

  /** Binds the six columns in table order; the insert and the update share it. */
  private fun bindAccount(statement: SQLiteStatement, entity: Account) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.type)
    statement.bindText(3, entity.label)
    statement.bindText(4, entity.identifier)
    val _institutionName: String? = entity.institutionName
    if (_institutionName == null) statement.bindNull(5) else statement.bindText(5, _institutionName)
    statement.bindLong(6, entity.createdAt)
  }

  private fun readAccounts(stmt: SQLiteStatement): List<Account> {
    val _id: Int = getColumnIndexOrThrow(stmt, "id")
    val _type: Int = getColumnIndexOrThrow(stmt, "type")
    val _label: Int = getColumnIndexOrThrow(stmt, "label")
    val _identifier: Int = getColumnIndexOrThrow(stmt, "identifier")
    val _institutionName: Int = getColumnIndexOrThrow(stmt, "institutionName")
    val _createdAt: Int = getColumnIndexOrThrow(stmt, "createdAt")
    val _result: MutableList<Account> = mutableListOf()
    while (stmt.step()) {
      _result.add(Account(stmt.getLong(_id).toInt(), stmt.getText(_type), stmt.getText(_label),
          stmt.getText(_identifier),
          if (stmt.isNull(_institutionName)) null else stmt.getText(_institutionName),
          stmt.getLong(_createdAt)))
    }
    return _result
  }
}
