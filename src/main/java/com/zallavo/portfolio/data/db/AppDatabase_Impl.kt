/*
 * Concrete database behind AppDatabase: it creates the four tables with their indexes and foreign
 * keys, checks on open that an existing file's schema matches the entities, and supplies lazily
 * built DAO objects. On every open it turns on foreign-key enforcement and starts the invalidation
 * tracker, which lets the DAOs' Flow queries emit again when accounts, balance_snapshots, holdings
 * or daily_snapshots change. Validation compares the four tables in a fixed order and stops at the
 * first mismatch.
 */
package com.zallavo.portfolio.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-declaration-site")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and then reused, so accountDao() and the other accessors
   * return the same object on every call, and all four share this database.
   */
  private val _accountDao: Lazy<AccountDao> = lazy {
    AccountDao_Impl(this)
  }

  private val _balanceSnapshotDao: Lazy<BalanceSnapshotDao> = lazy {
    BalanceSnapshotDao_Impl(this)
  }

  private val _holdingDao: Lazy<HoldingDao> = lazy {
    HoldingDao_Impl(this)
  }

  private val _dailySnapshotDao: Lazy<DailySnapshotDao> = lazy {
    DailySnapshotDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database declaration, and the first hash string is the same value
    // that createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "e915f028cf178599ba8c841651770197", "c09fa421e6e028071fc4453cd1d69c03") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id autoincrements, and institutionName is the only nullable column anywhere in this
        // schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `label` TEXT NOT NULL, `identifier` TEXT NOT NULL, `institutionName` TEXT, `createdAt` INTEGER NOT NULL)")
        // Each balance snapshot belongs to one account and is deleted along with it. With ON
        // UPDATE NO ACTION, an account id that still has snapshots cannot be changed without
        // violating the constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `balance_snapshots` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountId` INTEGER NOT NULL, `balanceUsd` REAL NOT NULL, `rawBalance` REAL NOT NULL, `timestamp` INTEGER NOT NULL, FOREIGN KEY(`accountId`) REFERENCES `accounts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The index on accountId serves the per-account lookups in BalanceSnapshotDao and the
        // cascade deletes from accounts.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_balance_snapshots_accountId` ON `balance_snapshots` (`accountId`)")
        // Same account ownership and cascade rules as balance_snapshots.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `holdings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountId` INTEGER NOT NULL, `symbol` TEXT NOT NULL, `quantity` REAL NOT NULL, `valueUsd` REAL NOT NULL, `lastUpdated` INTEGER NOT NULL, FOREIGN KEY(`accountId`) REFERENCES `accounts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_holdings_accountId` ON `holdings` (`accountId`)")
        // date is the primary key, so there is at most one row per date string, and
        // DailySnapshotDao.upsert relies on this to replace a day's row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_snapshots` (`date` TEXT NOT NULL, `totalUsd` REAL NOT NULL, `bitcoinUsd` REAL NOT NULL, `plaidUsd` REAL NOT NULL, `manualUsd` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e915f028cf178599ba8c841651770197')")
      }

      // Drops only the four entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `balance_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `holdings`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_snapshots`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking for the tables listed in createInvalidationTracker, which is what
        // makes Flow-returning queries emit again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the open file with
      // read(), and compares the two. A false result carries a message that names the table and
      // entity class and prints both Expected and Found.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAccounts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // id, 0 for non-key columns) and default value; no column here has a default.
        _columnsAccounts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("identifier", TableInfo.Column("identifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The not-null flag is false to match the nullable institutionName column, and a NOT NULL
        // column in the file would fail the comparison.
        _columnsAccounts.put("institutionName", TableInfo.Column("institutionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // accounts declares no foreign keys or indices of its own, so both expected sets stay
        // empty.
        val _foreignKeysAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccounts: TableInfo = TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts, _indicesAccounts)
        val _existingAccounts: TableInfo = read(connection, "accounts")
        // The first table that differs ends validation, and the tables after it are not checked.
        if (!_infoAccounts.equals(_existingAccounts)) {
          // trimMargin strips each line up to its leading | so the message lines start flush.
          return RoomOpenDelegate.ValidationResult(false, """
              |accounts(com.zallavo.portfolio.data.model.Account).
              | Expected:
              |""".trimMargin() + _infoAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingAccounts)
        }
        val _columnsBalanceSnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBalanceSnapshots.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBalanceSnapshots.put("accountId", TableInfo.Column("accountId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBalanceSnapshots.put("balanceUsd", TableInfo.Column("balanceUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBalanceSnapshots.put("rawBalance", TableInfo.Column("rawBalance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBalanceSnapshots.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBalanceSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, mirroring the FOREIGN KEY clause in createAllTables.
        _foreignKeysBalanceSnapshots.add(TableInfo.ForeignKey("accounts", "CASCADE", "NO ACTION", listOf("accountId"), listOf("id")))
        val _indicesBalanceSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique ascending index on accountId, matching index_balance_snapshots_accountId as
        // created above.
        _indicesBalanceSnapshots.add(TableInfo.Index("index_balance_snapshots_accountId", false, listOf("accountId"), listOf("ASC")))
        val _infoBalanceSnapshots: TableInfo = TableInfo("balance_snapshots", _columnsBalanceSnapshots, _foreignKeysBalanceSnapshots, _indicesBalanceSnapshots)
        val _existingBalanceSnapshots: TableInfo = read(connection, "balance_snapshots")
        if (!_infoBalanceSnapshots.equals(_existingBalanceSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |balance_snapshots(com.zallavo.portfolio.data.model.BalanceSnapshot).
              | Expected:
              |""".trimMargin() + _infoBalanceSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingBalanceSnapshots)
        }
        val _columnsHoldings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHoldings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHoldings.put("accountId", TableInfo.Column("accountId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHoldings.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHoldings.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHoldings.put("valueUsd", TableInfo.Column("valueUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHoldings.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHoldings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Holdings carry the same cascade foreign key and accountId index as balance snapshots.
        _foreignKeysHoldings.add(TableInfo.ForeignKey("accounts", "CASCADE", "NO ACTION", listOf("accountId"), listOf("id")))
        val _indicesHoldings: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHoldings.add(TableInfo.Index("index_holdings_accountId", false, listOf("accountId"), listOf("ASC")))
        val _infoHoldings: TableInfo = TableInfo("holdings", _columnsHoldings, _foreignKeysHoldings, _indicesHoldings)
        val _existingHoldings: TableInfo = read(connection, "holdings")
        if (!_infoHoldings.equals(_existingHoldings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |holdings(com.zallavo.portfolio.data.model.Holding).
              | Expected:
              |""".trimMargin() + _infoHoldings + """
              |
              | Found:
              |""".trimMargin() + _existingHoldings)
        }
        val _columnsDailySnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // date is the table's single primary-key column, so its key position is 1.
        _columnsDailySnapshots.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySnapshots.put("totalUsd", TableInfo.Column("totalUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySnapshots.put("bitcoinUsd", TableInfo.Column("bitcoinUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySnapshots.put("plaidUsd", TableInfo.Column("plaidUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySnapshots.put("manualUsd", TableInfo.Column("manualUsd", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySnapshots.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // daily_snapshots stands alone, with no foreign key to accounts and no extra index.
        val _foreignKeysDailySnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailySnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailySnapshots: TableInfo = TableInfo("daily_snapshots", _columnsDailySnapshots, _foreignKeysDailySnapshots, _indicesDailySnapshots)
        val _existingDailySnapshots: TableInfo = read(connection, "daily_snapshots")
        if (!_infoDailySnapshots.equals(_existingDailySnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_snapshots(com.zallavo.portfolio.data.model.DailySnapshot).
              | Expected:
              |""".trimMargin() + _infoDailySnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingDailySnapshots)
        }
        // Reached only when all four tables match their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no shadow tables or views, so both maps are empty and only the four real tables
    // are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "accounts", "balance_snapshots", "holdings", "daily_snapshots")
  }

  public override fun clearAllTables() {
    // Empties the four tables; the true argument tells performClear that the schema has foreign
    // keys.
    super.performClear(true, "accounts", "balance_snapshots", "holdings", "daily_snapshots")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO interface to the converter classes its implementation reports needing.
    _typeConvertersMap.put(AccountDao::class, AccountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BalanceSnapshotDao::class, BalanceSnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HoldingDao::class, HoldingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailySnapshotDao::class, DailySnapshotDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs or auto-migrations exist at schema version 1, so both results are
    // empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun accountDao(): AccountDao = _accountDao.value

  public override fun balanceSnapshotDao(): BalanceSnapshotDao = _balanceSnapshotDao.value

  public override fun holdingDao(): HoldingDao = _holdingDao.value

  public override fun dailySnapshotDao(): DailySnapshotDao = _dailySnapshotDao.value
}
