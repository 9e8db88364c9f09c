/*
 * Implements ReadDao against a RoomDatabase by preparing SQLite statements on connections that
 * Room supplies. The writes, mark and prune, run through performSuspending as writable
 * transactions, and count runs read-only. The three observe methods wrap their query in createFlow
 * watching read_mark, so each change to that table re-runs the query and emits a fresh list. Every
 * statement is closed in a finally block, even when stepping or reading throws.
 */
package xyz.belrolor.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ReadDao_Impl(
  __db: RoomDatabase,
) : ReadDao {
  private val __db: RoomDatabase

  /**
   * Pairs the insert and update adapters below: upsert tries the insert and, on a uniqueness
   * conflict, runs the update instead.
   */
  private val __upsertAdapterOfReadRow: EntityUpsertAdapter<ReadRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfReadRow = EntityUpsertAdapter<ReadRow>(object : EntityInsertAdapter<ReadRow>() {
      protected override fun createQuery(): String = "INSERT INTO `read_mark` (`slug`,`readAtEpoch`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReadRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.readAtEpoch)
      }
    }, object : EntityDeleteOrUpdateAdapter<ReadRow>() {
      // Slug is bound both as the new value and as the WHERE key, so an update only rewrites
      // readAtEpoch on the matching row.
      protected override fun createQuery(): String = "UPDATE `read_mark` SET `slug` = ?,`readAtEpoch` = ? WHERE `slug` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReadRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.readAtEpoch)
        statement.bindText(3, entity.slug)
      }
    })
  }

  /**
   * Writable and inside a transaction, so the insert-then-update fallback runs as one unit.
   */
  public override suspend fun mark(row: ReadRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReadRow.upsert(_connection, row)
  }

  public override fun observeSlugs(): Flow<List<String>> {
    val _sql: String = "SELECT slug FROM read_mark"
    return createFlow(__db, false, arrayOf("read_mark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeEpochs(): Flow<List<Long>> {
    val _sql: String = "SELECT readAtEpoch FROM read_mark ORDER BY readAtEpoch DESC"
    return createFlow(__db, false, arrayOf("read_mark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRows(): Flow<List<ReadRow>> {
    val _sql: String = "SELECT * FROM read_mark ORDER BY readAtEpoch DESC"
    return createFlow(__db, false, arrayOf("read_mark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * gives no column order; a missing column
        // throws before any row is read.
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfReadAtEpoch: Int = getColumnIndexOrThrow(_stmt, "readAtEpoch")
        val _result: MutableList<ReadRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReadRow
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpReadAtEpoch: Long
          _tmpReadAtEpoch = _stmt.getLong(_columnIndexOfReadAtEpoch)
          _item = ReadRow(_tmpSlug,_tmpReadAtEpoch)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM read_mark"
    // Read-only, with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row, so the else branch is only a fallback; the Long count
        // is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose slug is not among the keep newest by readAtEpoch. With 5 rows and keep
   * 3, the 2 oldest go. With keep 0 the table empties, since NOT IN an empty set is true. A
   * negative keep means no limit in SQLite, so nothing is deleted. Rows tied on readAtEpoch at the
   * cutoff are kept or dropped in no fixed order.
   */
  public override suspend fun prune(keep: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |DELETE FROM read_mark WHERE slug NOT IN (
        |             SELECT slug FROM read_mark ORDER BY readAtEpoch DESC LIMIT ?)""".trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The only placeholder is the LIMIT value; step runs the delete, which yields no rows.
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * These queries need no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
