/*
 * Implements BookmarkDao on a RoomDatabase. Every query prepares a statement on the connection it
 * is given, binds its arguments from index 1, steps through the result and closes the statement in
 * a finally block. Flow methods go through createFlow, which watches the "bookmark" table so that
 * each write there re-runs the query. One-shot methods go through performSuspending: contains and
 * count run read-only, while upsert and delete run as writes inside a transaction.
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

/**
 * Holds the database and one upsert adapter, which is built once in init and reused by every
 * upsert call.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  /**
   * The one database that all queries and writes in this class use.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert with an update. Room's upsert adapter tries the insert first and falls back to
   * the update when the insert hits a uniqueness conflict.
   */
  private val __upsertAdapterOfBookmarkRow: EntityUpsertAdapter<BookmarkRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfBookmarkRow = EntityUpsertAdapter<BookmarkRow>(object : EntityInsertAdapter<BookmarkRow>() {
      // Names all 15 columns, so the bind below must fill placeholders 1 to 15 in exactly this
      // order.
      protected override fun createQuery(): String = "INSERT INTO `bookmark` (`slug`,`contentId`,`col`,`eventType`,`title`,`summary`,`coins`,`gate`,`sourceName`,`sourceUrl`,`coverUrl`,`imageUrl`,`publishedAt`,`publishedAtEpoch`,`savedAtEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each bind index matches a column's position in the insert's column list, for example 7 is
      // coins and 15 is savedAtEpoch.
      protected override fun bind(statement: SQLiteStatement, entity: BookmarkRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.coins)
        statement.bindText(8, entity.gate)
        statement.bindText(9, entity.sourceName)
        statement.bindText(10, entity.sourceUrl)
        statement.bindText(11, entity.coverUrl)
        statement.bindText(12, entity.imageUrl)
        statement.bindText(13, entity.publishedAt)
        statement.bindLong(14, entity.publishedAtEpoch)
        statement.bindLong(15, entity.savedAtEpoch)
      }
    }, object : EntityDeleteOrUpdateAdapter<BookmarkRow>() {
      // Rewrites every column of the row matched by slug, so the update has 16 placeholders rather
      // than 15.
      protected override fun createQuery(): String = "UPDATE `bookmark` SET `slug` = ?,`contentId` = ?,`col` = ?,`eventType` = ?,`title` = ?,`summary` = ?,`coins` = ?,`gate` = ?,`sourceName` = ?,`sourceUrl` = ?,`coverUrl` = ?,`imageUrl` = ?,`publishedAt` = ?,`publishedAtEpoch` = ?,`savedAtEpoch` = ? WHERE `slug` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BookmarkRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.coins)
        statement.bindText(8, entity.gate)
        statement.bindText(9, entity.sourceName)
        statement.bindText(10, entity.sourceUrl)
        statement.bindText(11, entity.coverUrl)
        statement.bindText(12, entity.imageUrl)
        statement.bindText(13, entity.publishedAt)
        statement.bindLong(14, entity.publishedAtEpoch)
        statement.bindLong(15, entity.savedAtEpoch)
        // The 16th placeholder fills the WHERE clause, so the update finds the row by the slug it
        // already has. Because SET slug writes the same value, the key does not change.
        statement.bindText(16, entity.slug)
      }
    })
  }

  /**
   * The flags mean not read-only and in a transaction, so an insert that falls back to an update
   * runs as one unit.
   */
  public override suspend fun upsert(row: BookmarkRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfBookmarkRow.upsert(_connection, row)
  }

  public override fun observeAll(): Flow<List<BookmarkRow>> {
    val _sql: String = "SELECT * FROM bookmark ORDER BY savedAtEpoch DESC"
    // Passing false runs the query outside a transaction. The table list makes the flow emit again
    // after any change to bookmark.
    return createFlow(__db, false, arrayOf("bookmark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if reading a row throws.
      try {
        // Column positions are looked up by name once, before the loop. Each lookup throws if the
        // result lacks that column.
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfSavedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "savedAtEpoch")
        val _result: MutableList<BookmarkRow> = mutableListOf()
        // step returns true once for each row and false at the end, so an empty table gives an
        // empty list. Rows keep the newest-first order of the query.
        while (_stmt.step()) {
          val _item: BookmarkRow
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpContentId: Long
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId)
          val _tmpCol: String
          _tmpCol = _stmt.getText(_columnIndexOfCol)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCoins: String
          _tmpCoins = _stmt.getText(_columnIndexOfCoins)
          val _tmpGate: String
          _tmpGate = _stmt.getText(_columnIndexOfGate)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpPublishedAt: String
          _tmpPublishedAt = _stmt.getText(_columnIndexOfPublishedAt)
          val _tmpPublishedAtEpoch: Long
          _tmpPublishedAtEpoch = _stmt.getLong(_columnIndexOfPublishedAtEpoch)
          val _tmpSavedAtEpoch: Long
          _tmpSavedAtEpoch = _stmt.getLong(_columnIndexOfSavedAtEpoch)
          // BookmarkRow's arguments are passed by position, so their order must match the order of
          // its constructor parameters.
          _item = BookmarkRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpSavedAtEpoch)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSlugs(): Flow<List<String>> {
    val _sql: String = "SELECT slug FROM bookmark"
    return createFlow(__db, false, arrayOf("bookmark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is slug, the only column this query selects.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBookmarked(slug: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM bookmark WHERE slug = ?)"
    return createFlow(__db, false, arrayOf("bookmark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The slug fills the single ? in the query; SQLite counts placeholders from 1.
        _stmt.bindText(_argIndex, slug)
        val _result: Boolean
        // EXISTS always yields one row, so the else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS returns 1 or 0, which becomes true or false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs read-only and outside a transaction, because it only reads.
   */
  public override suspend fun contains(slug: String): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM bookmark WHERE slug = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, slug)
      val _result: Boolean
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Like contains, this reads once without a transaction.
   */
  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM bookmark"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        // COUNT(*) always returns one row, so 0 here is only a fallback.
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeCountSavedSince(since: Long): Flow<Int> {
    // The bound is inclusive. With since = 1000 and rows saved at 999, 1000 and 1500, the flow
    // emits 2.
    val _sql: String = "SELECT COUNT(*) FROM bookmark WHERE savedAtEpoch >= ?"
    return createFlow(__db, false, arrayOf("bookmark")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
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
   * Runs as a write in a transaction. A slug with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(slug: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bookmark WHERE slug = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, slug)
      // The result of step is not read, because DELETE returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column binds as plain text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
