/*
 * Reads and writes the push_inbox table: one upsert path stores rows, two observable queries
 * re-emit whenever the table changes, a one-shot count returns a single value, and three writes
 * change read state or trim old rows. Writes go through performSuspending inside a transaction.
 * Reads prepare a statement, step through its results and close it in finally or through use. Each
 * InboxRow maps field by field onto the ten columns, with seen stored as the integer 0 or 1. Slug
 * is the key that both the upsert fallback and markSeen match on.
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

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")public class InboxDao_Impl(
  __db: RoomDatabase,
) : InboxDao {
  private val __db: RoomDatabase

  /**
   * Built once in init from an insert and an update-by-slug statement, so storing a row whose slug
   * already exists replaces its fields instead of failing on the primary key.
   */
  private val __upsertAdapterOfInboxRow: EntityUpsertAdapter<InboxRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfInboxRow = EntityUpsertAdapter<InboxRow>(object : EntityInsertAdapter<InboxRow>() {
      protected override fun createQuery(): String = "INSERT INTO `push_inbox` (`slug`,`contentId`,`col`,`title`,`summary`,`gate`,`coins`,`publishedAtEpoch`,`receivedAtEpoch`,`seen`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InboxRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.gate)
        statement.bindText(7, entity.coins)
        statement.bindLong(8, entity.publishedAtEpoch)
        statement.bindLong(9, entity.receivedAtEpoch)
        // SQLite has no boolean column type, so seen is written as 1 for true and 0 for false;
        // observeUnread and markAllSeen rely on 0 meaning unread.
        val _tmp: Int = if (entity.seen) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
    , object : EntityDeleteOrUpdateAdapter<InboxRow>() {
      // Fallback used when the insert hits an existing slug; it overwrites every column, including
      // seen and receivedAtEpoch, with the new row's values.
      protected override fun createQuery(): String = "UPDATE `push_inbox` SET `slug` = ?,`contentId` = ?,`col` = ?,`title` = ?,`summary` = ?,`gate` = ?,`coins` = ?,`publishedAtEpoch` = ?,`receivedAtEpoch` = ?,`seen` = ? WHERE `slug` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InboxRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.gate)
        statement.bindText(7, entity.coins)
        statement.bindLong(8, entity.publishedAtEpoch)
        statement.bindLong(9, entity.receivedAtEpoch)
        val _tmp: Int = if (entity.seen) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // The eleventh placeholder is the WHERE key, so slug is bound a second time; the SET
        // writes that same slug, so the key never changes.
        statement.bindText(11, entity.slug)
      }
    }
    )
  }

  /**
   * Runs as a write in a transaction; a repeat delivery with the same slug resets seen to whatever
   * the passed row carries, which defaults to false.
   */
  public override suspend fun upsert(row: InboxRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfInboxRow.upsert(_connection, row)
  }

  public override fun observeRecent(limit: Int): Flow<List<InboxRow>> {
    val _sql: String = "SELECT * FROM push_inbox ORDER BY receivedAtEpoch DESC LIMIT ?"
    // The flow re-runs the whole query each time push_inbox is invalidated, so every upsert, mark
    // or prune emits a fresh list of at most limit rows, newest receive time first.
    return createFlow(__db, false, arrayOf("push_inbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfReceivedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "receivedAtEpoch")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _result: MutableList<InboxRow> = mutableListOf()
        // Each step yields one row, and the loop ends when step returns false, which gives an
        // empty list for an empty table.
        while (_stmt.step()) {
          val _item: InboxRow
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpContentId: Long
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId)
          val _tmpCol: String
          _tmpCol = _stmt.getText(_columnIndexOfCol)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGate: String
          _tmpGate = _stmt.getText(_columnIndexOfGate)
          val _tmpCoins: String
          _tmpCoins = _stmt.getText(_columnIndexOfCoins)
          val _tmpPublishedAtEpoch: Long
          _tmpPublishedAtEpoch = _stmt.getLong(_columnIndexOfPublishedAtEpoch)
          val _tmpReceivedAtEpoch: Long
          _tmpReceivedAtEpoch = _stmt.getLong(_columnIndexOfReceivedAtEpoch)
          val _tmpSeen: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as seen.
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          _item = InboxRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpTitle,_tmpSummary,_tmpGate,_tmpCoins,_tmpPublishedAtEpoch,_tmpReceivedAtEpoch,_tmpSeen)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnread(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM push_inbox WHERE seen = 0"
    // Also tied to push_inbox invalidation, so the unread count re-emits after upsert, markSeen,
    // markAllSeen or prune.
    return createFlow(__db, false, arrayOf("push_inbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even on an empty table, so 0 normally comes from the query
        // itself; the else branch only covers a statement that produces no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM push_inbox"
    // Read-only and outside a transaction, giving one snapshot value instead of a stream.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * An unknown slug matches no row, so nothing changes and no error is raised.
   */
  public override suspend fun markSeen(slug: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE push_inbox SET seen = 1 WHERE slug = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, slug)
      _stmt.step()
    }
  }

  /**
   * Limiting the update to unseen rows leaves rows that are already seen untouched.
   */
  public override suspend fun markAllSeen(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE push_inbox SET seen = 1 WHERE seen = 0"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Keeps the keep newest rows by receive time and deletes the rest. For example, 60 rows with
   * keep = 50 removes the 10 oldest. keep = 0 empties the table, and because SQLite treats a
   * negative LIMIT as no limit, a negative keep deletes nothing. Rows tied on receivedAtEpoch at
   * the cut-off may be either kept or removed.
   */
  public override suspend fun prune(keep: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM push_inbox WHERE slug NOT IN (SELECT slug FROM push_inbox ORDER BY receivedAtEpoch DESC LIMIT ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every InboxRow field is a String, Long or Boolean that
     * is bound directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
