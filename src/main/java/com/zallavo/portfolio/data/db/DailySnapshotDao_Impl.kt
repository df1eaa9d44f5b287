/*
 * Keeps one row per date of portfolio totals in the daily_snapshots table of a Room database and
 * serves it back as DailySnapshot objects. Writes go through one insert adapter whose INSERT OR
 * REPLACE statement binds the six fields in column order. Each read prepares its SQL, resolves
 * column indexes by name, steps through the rows and builds snapshots, then closes the statement
 * in a finally block. getAll returns a Flow that re-runs on table changes, while the other reads
 * are one-shot suspend calls. The only state is the injected database and the insert adapter.
 */
package com.zallavo.portfolio.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zallavo.portfolio.data.model.DailySnapshot
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no connection itself; each call borrows one from db through performSuspending or
 * createFlow.
 */
class DailySnapshotDao_Impl(
  private val db: RoomDatabase,
) : DailySnapshotDao {
  /**
   * Empty because every column binds directly as text, double or long, so no type converters are
   * needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  /**
   * On a key conflict SQLite deletes the old row and inserts the new one, so the same statement
   * both adds and overwrites a snapshot.
   */
  private val insertAdapterOfDailySnapshot: EntityInsertAdapter<DailySnapshot> = object :
      EntityInsertAdapter<DailySnapshot>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `daily_snapshots` (`date`,`totalUsd`,`bitcoinUsd`,`plaidUsd`,`manualUsd`,`timestamp`) VALUES (?,?,?,?,?,?)"

        // Placeholder indexes are 1-based and must follow the column order in createQuery;
        // reordering one without the other would write values into the wrong columns.
        protected override fun bind(statement: SQLiteStatement, entity: DailySnapshot) {
          statement.bindText(1, entity.date)
          statement.bindDouble(2, entity.totalUsd)
          statement.bindDouble(3, entity.bitcoinUsd)
          statement.bindDouble(4, entity.plaidUsd)
          statement.bindDouble(5, entity.manualUsd)
          statement.bindLong(6, entity.timestamp)
        }
      }

  /**
   * Runs on a writable connection inside a transaction, so a failed insert leaves the table
   * unchanged.
   */
  public override suspend fun upsert(snapshot: DailySnapshot): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfDailySnapshot.insert(_connection, snapshot)
  }

  public override fun getAll(): Flow<List<DailySnapshot>> {
    // Dates compare as text, so this oldest-first order is chronological only if every date uses
    // one fixed-width, zero-padded format such as yyyy-MM-dd. The same holds for getSince,
    // getAllOnce, getLatest and deleteOlderThan.
    val _sql: String = "SELECT * FROM daily_snapshots ORDER BY date ASC"
    // Emits a new list each time Room reports a change to daily_snapshots; an empty table emits an
    // empty list, not null.
    return createFlow(db, false, arrayOf("daily_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *; if the table lacks one of
        // them this throws instead of reading the wrong column.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalUsd: Int = getColumnIndexOrThrow(_stmt, "totalUsd")
        val _columnIndexOfBitcoinUsd: Int = getColumnIndexOrThrow(_stmt, "bitcoinUsd")
        val _columnIndexOfPlaidUsd: Int = getColumnIndexOrThrow(_stmt, "plaidUsd")
        val _columnIndexOfManualUsd: Int = getColumnIndexOrThrow(_stmt, "manualUsd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DailySnapshot> = mutableListOf()
        // Each step moves to the next row and returns false once the rows run out, so the loop
        // runs once per row.
        while (_stmt.step()) {
          val _item: DailySnapshot
          val _tmpDate: String
          // Read as non-null text, so a row with a NULL date would not map to the non-null date
          // field.
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalUsd: Double
          _tmpTotalUsd = _stmt.getDouble(_columnIndexOfTotalUsd)
          val _tmpBitcoinUsd: Double
          _tmpBitcoinUsd = _stmt.getDouble(_columnIndexOfBitcoinUsd)
          val _tmpPlaidUsd: Double
          _tmpPlaidUsd = _stmt.getDouble(_columnIndexOfPlaidUsd)
          val _tmpManualUsd: Double
          _tmpManualUsd = _stmt.getDouble(_columnIndexOfManualUsd)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              DailySnapshot(_tmpDate,_tmpTotalUsd,_tmpBitcoinUsd,_tmpPlaidUsd,_tmpManualUsd,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when mapping throws, so no prepared statement is left open.
        _stmt.close()
      }
    }
  }

  /**
   * The bound is inclusive: a row whose date equals since is returned.
   */
  public override suspend fun getSince(since: String): List<DailySnapshot> {
    val _sql: String = "SELECT * FROM daily_snapshots WHERE date >= ? ORDER BY date ASC"
    // Read-only connection with no transaction, as in the other one-shot reads.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The caller's value is bound, not spliced into the SQL, so quotes in it cannot change the
        // query.
        _stmt.bindText(_argIndex, since)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalUsd: Int = getColumnIndexOrThrow(_stmt, "totalUsd")
        val _columnIndexOfBitcoinUsd: Int = getColumnIndexOrThrow(_stmt, "bitcoinUsd")
        val _columnIndexOfPlaidUsd: Int = getColumnIndexOrThrow(_stmt, "plaidUsd")
        val _columnIndexOfManualUsd: Int = getColumnIndexOrThrow(_stmt, "manualUsd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DailySnapshot> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailySnapshot
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalUsd: Double
          _tmpTotalUsd = _stmt.getDouble(_columnIndexOfTotalUsd)
          val _tmpBitcoinUsd: Double
          _tmpBitcoinUsd = _stmt.getDouble(_columnIndexOfBitcoinUsd)
          val _tmpPlaidUsd: Double
          _tmpPlaidUsd = _stmt.getDouble(_columnIndexOfPlaidUsd)
          val _tmpManualUsd: Double
          _tmpManualUsd = _stmt.getDouble(_columnIndexOfManualUsd)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              DailySnapshot(_tmpDate,_tmpTotalUsd,_tmpBitcoinUsd,_tmpPlaidUsd,_tmpManualUsd,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first, the same order as getAll.
   */
  public override suspend fun getAllOnce(): List<DailySnapshot> {
    val _sql: String = "SELECT * FROM daily_snapshots ORDER BY date ASC"
    // Same query and mapping as getAll, but returns a single list and does not watch for later
    // changes.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalUsd: Int = getColumnIndexOrThrow(_stmt, "totalUsd")
        val _columnIndexOfBitcoinUsd: Int = getColumnIndexOrThrow(_stmt, "bitcoinUsd")
        val _columnIndexOfPlaidUsd: Int = getColumnIndexOrThrow(_stmt, "plaidUsd")
        val _columnIndexOfManualUsd: Int = getColumnIndexOrThrow(_stmt, "manualUsd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DailySnapshot> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailySnapshot
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalUsd: Double
          _tmpTotalUsd = _stmt.getDouble(_columnIndexOfTotalUsd)
          val _tmpBitcoinUsd: Double
          _tmpBitcoinUsd = _stmt.getDouble(_columnIndexOfBitcoinUsd)
          val _tmpPlaidUsd: Double
          _tmpPlaidUsd = _stmt.getDouble(_columnIndexOfPlaidUsd)
          val _tmpManualUsd: Double
          _tmpManualUsd = _stmt.getDouble(_columnIndexOfManualUsd)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              DailySnapshot(_tmpDate,_tmpTotalUsd,_tmpBitcoinUsd,_tmpPlaidUsd,_tmpManualUsd,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatest(): DailySnapshot? {
    // Descending order with LIMIT 1 keeps only the greatest date string.
    val _sql: String = "SELECT * FROM daily_snapshots ORDER BY date DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalUsd: Int = getColumnIndexOrThrow(_stmt, "totalUsd")
        val _columnIndexOfBitcoinUsd: Int = getColumnIndexOrThrow(_stmt, "bitcoinUsd")
        val _columnIndexOfPlaidUsd: Int = getColumnIndexOrThrow(_stmt, "plaidUsd")
        val _columnIndexOfManualUsd: Int = getColumnIndexOrThrow(_stmt, "manualUsd")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: DailySnapshot?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalUsd: Double
          _tmpTotalUsd = _stmt.getDouble(_columnIndexOfTotalUsd)
          val _tmpBitcoinUsd: Double
          _tmpBitcoinUsd = _stmt.getDouble(_columnIndexOfBitcoinUsd)
          val _tmpPlaidUsd: Double
          _tmpPlaidUsd = _stmt.getDouble(_columnIndexOfPlaidUsd)
          val _tmpManualUsd: Double
          _tmpManualUsd = _stmt.getDouble(_columnIndexOfManualUsd)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result =
              DailySnapshot(_tmpDate,_tmpTotalUsd,_tmpBitcoinUsd,_tmpPlaidUsd,_tmpManualUsd,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHighWatermarkTotal(): Double? {
    // An aggregate always returns exactly one row; on an empty table its value is NULL.
    val _sql: String = "SELECT MAX(totalUsd) FROM daily_snapshots"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Double?
        if (_stmt.step()) {
          val _tmp: Double?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getDouble(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHighWatermarkDate(): String? {
    // Picks the row with the highest totalUsd; on a tie the later date wins, so two days both at
    // 100 yield the more recent one.
    val _sql: String = "SELECT date FROM daily_snapshots ORDER BY totalUsd DESC, date DESC LIMIT 1"
    // Uses the same MAX as getHighWatermarkTotal, so the two agree on the peak value unless a
    // write lands between the calls.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(before: String): Unit {
    // Strictly less than, so a row dated exactly before is kept; getSince with the same value
    // returns exactly the rows this keeps.
    val _sql: String = "DELETE FROM daily_snapshots WHERE date < ?"
    // Writable connection inside a transaction, so the delete applies as one unit.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, before)
        // A single step runs the DELETE; it returns no rows and the step result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
