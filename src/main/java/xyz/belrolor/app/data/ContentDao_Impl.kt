/*
 * Stores and reads cached content rows in one SQLite table, content_cache, through Room, with slug
 * used as the row key. Writes go through a single upsert adapter: it tries an INSERT and, on a key
 * conflict, runs an UPDATE that matches on slug. One-shot reads and deletes run inside
 * performSuspending. The observe methods wrap their query in createFlow, which runs it again and
 * emits a fresh result each time content_cache is invalidated. Every row-returning query looks up
 * its 19 columns by name once, then maps each row into ContentCacheRow, where detailJson is the
 * only nullable field. Filters take lists as comma-separated strings and wrap both sides in commas
 * so that instr matches whole items only.
 */
package xyz.belrolor.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase that every method uses to get connections; apart from that handle and the
 * upsert adapter, the class keeps no state between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class ContentDao_Impl(
  __db: RoomDatabase,
) : ContentDao {
  /**
   * Database handle passed to performSuspending and createFlow; createFlow also uses it to learn
   * when content_cache changes, so observers re-query.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so both single-row and batch writes
   * follow the same insert-then-update rule.
   */
  private val __upsertAdapterOfContentCacheRow: EntityUpsertAdapter<ContentCacheRow>
  init {
    this.__db = __db
    // Pairs an insert adapter with an update adapter: each entity is inserted first, and if that
    // fails on a unique-key conflict the update runs instead, so an existing row is overwritten
    // rather than duplicated.
    this.__upsertAdapterOfContentCacheRow = EntityUpsertAdapter<ContentCacheRow>(object : EntityInsertAdapter<ContentCacheRow>() {
      // A plain INSERT with no OR REPLACE, so a conflict reaches the upsert adapter as an error it
      // can handle; the column order written here sets bind indices 1 to 19 below.
      protected override fun createQuery(): String = "INSERT INTO `content_cache` (`slug`,`contentId`,`col`,`eventType`,`title`,`summary`,`coins`,`tags`,`gate`,`sourceName`,`sourceUrl`,`coverUrl`,`imageUrl`,`publishedAt`,`publishedAtEpoch`,`contentVersion`,`lang`,`detailJson`,`fetchedAtEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each field at the index of its column in the INSERT above; contentVersion is an Int
      // and is widened to Long because SQLite integers are bound as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: ContentCacheRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.coins)
        statement.bindText(8, entity.tags)
        statement.bindText(9, entity.gate)
        statement.bindText(10, entity.sourceName)
        statement.bindText(11, entity.sourceUrl)
        statement.bindText(12, entity.coverUrl)
        statement.bindText(13, entity.imageUrl)
        statement.bindText(14, entity.publishedAt)
        statement.bindLong(15, entity.publishedAtEpoch)
        statement.bindLong(16, entity.contentVersion.toLong())
        statement.bindText(17, entity.lang)
        // detailJson is the only optional field; a null becomes SQL NULL rather than text, and
        // every read path checks isNull before calling getText on this column.
        val _tmpDetailJson: String? = entity.detailJson
        if (_tmpDetailJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpDetailJson)
        }
        statement.bindLong(19, entity.fetchedAtEpoch)
      }
    }, object : EntityDeleteOrUpdateAdapter<ContentCacheRow>() {
      // Sets every column, slug included, to the entity's values and picks the target row by slug;
      // it has 20 placeholders, one more than the INSERT, for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `content_cache` SET `slug` = ?,`contentId` = ?,`col` = ?,`eventType` = ?,`title` = ?,`summary` = ?,`coins` = ?,`tags` = ?,`gate` = ?,`sourceName` = ?,`sourceUrl` = ?,`coverUrl` = ?,`imageUrl` = ?,`publishedAt` = ?,`publishedAtEpoch` = ?,`contentVersion` = ?,`lang` = ?,`detailJson` = ?,`fetchedAtEpoch` = ? WHERE `slug` = ?"

      // Indices 1 to 19 bind the new values in the same order as the insert adapter; index 20
      // feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ContentCacheRow) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.contentId)
        statement.bindText(3, entity.col)
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.coins)
        statement.bindText(8, entity.tags)
        statement.bindText(9, entity.gate)
        statement.bindText(10, entity.sourceName)
        statement.bindText(11, entity.sourceUrl)
        statement.bindText(12, entity.coverUrl)
        statement.bindText(13, entity.imageUrl)
        statement.bindText(14, entity.publishedAt)
        statement.bindLong(15, entity.publishedAtEpoch)
        statement.bindLong(16, entity.contentVersion.toLong())
        statement.bindText(17, entity.lang)
        val _tmpDetailJson: String? = entity.detailJson
        if (_tmpDetailJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpDetailJson)
        }
        statement.bindLong(19, entity.fetchedAtEpoch)
        // Binds the same slug as index 1, so the update finds the row that caused the conflict and
        // rewrites it in place without changing its key.
        statement.bindText(20, entity.slug)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true), so
   * one upsert is atomic and content_cache observers are invalidated once it commits.
   */
  public override suspend fun upsert(row: ContentCacheRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfContentCacheRow.upsert(_connection, row)
  }

  /**
   * The whole list is written in one transaction, so an exception on any row rolls back the rows
   * before it too; an empty list writes nothing.
   */
  public override suspend fun upsertAll(rows: List<ContentCacheRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfContentCacheRow.upsert(_connection, rows)
  }

  // Each filter is skipped when its argument is empty; comma-separated arguments match any listed value.
  public override fun observeByColumn(
    col: String,
    coin: String,
    type: String,
    limit: Int,
    tag: String,
    notTag: String,
    anyOfTypes: String,
    lang: String,
  ): Flow<List<ContentCacheRow>> {
    // Worked example for list arguments: with col "news,flash" and a row whose col is "flash",
    // instr(',news,flash,', ',flash,') > 0, so the row matches, while a row with col "new" does
    // not, because ',new,' is not a substring. coins and tags work the other way round: the column
    // holds the list and the argument is one item, so coin "ETH" matches coins "BTC,ETH". notTag
    // uses = 0, which drops rows that contain that tag. type and anyOfTypes are joined with AND,
    // so when both are set a row must pass both tests. When lang is 'zh', rows with an empty lang
    // also pass. Results are newest first by publishedAtEpoch, and a limit of 0 returns no rows.
    val _sql: String = """
            |SELECT * FROM content_cache
            |            WHERE (? = '' OR instr(',' || ? || ',', ',' || col || ',') > 0)
            |              AND (? = '' OR instr(',' || coins || ',', ',' || ? || ',') > 0)
            |              AND (? = '' OR eventType = ?)
            |              AND (? = '' OR instr(',' || ? || ',', ',' || eventType || ',') > 0)
            |              AND (? = '' OR instr(',' || tags || ',', ',' || ? || ',') > 0)
            |              AND (? = '' OR instr(',' || tags || ',', ',' || ? || ',') = 0)
            |              AND (? = '' OR lang = ? OR (? = 'zh' AND lang = ''))
            |            ORDER BY publishedAtEpoch DESC LIMIT ?
            """.trimMargin()
    // The lambda runs with no transaction and runs again each time content_cache is invalidated,
    // so collectors receive a whole new list after each upsert, delete or prune.
    return createFlow(__db, false, arrayOf("content_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound in the order their placeholders appear in the SQL, not in parameter
        // order: anyOfTypes goes to 7 and 8, before tag, even though it is declared later. Each
        // filter argument fills two placeholders, one for the empty test and one for the match.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, col)
        _argIndex = 2
        _stmt.bindText(_argIndex, col)
        _argIndex = 3
        _stmt.bindText(_argIndex, coin)
        _argIndex = 4
        _stmt.bindText(_argIndex, coin)
        _argIndex = 5
        _stmt.bindText(_argIndex, type)
        _argIndex = 6
        _stmt.bindText(_argIndex, type)
        _argIndex = 7
        _stmt.bindText(_argIndex, anyOfTypes)
        _argIndex = 8
        _stmt.bindText(_argIndex, anyOfTypes)
        _argIndex = 9
        _stmt.bindText(_argIndex, tag)
        _argIndex = 10
        _stmt.bindText(_argIndex, tag)
        _argIndex = 11
        _stmt.bindText(_argIndex, notTag)
        _argIndex = 12
        _stmt.bindText(_argIndex, notTag)
        _argIndex = 13
        // lang appears three times in its clause (empty test, exact match and the 'zh' test), so
        // it fills 13, 14 and 15.
        _stmt.bindText(_argIndex, lang)
        _argIndex = 14
        _stmt.bindText(_argIndex, lang)
        _argIndex = 15
        _stmt.bindText(_argIndex, lang)
        _argIndex = 16
        // The sixteenth and last placeholder is the LIMIT; adding a filter to the SQL shifts this
        // index.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are found by name once before stepping, so the mapping does not depend
        // on the table's column order; if a column is missing, the lookup throws before any row is
        // read.
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfLang: Int = getColumnIndexOrThrow(_stmt, "lang")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfFetchedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpoch")
        val _result: MutableList<ContentCacheRow> = mutableListOf()
        // Each step moves to the next row and returns false after the last one; with no matching
        // rows the loop never runs and the flow emits an empty list.
        while (_stmt.step()) {
          val _item: ContentCacheRow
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
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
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
          val _tmpContentVersion: Int
          // contentVersion is read as a long and narrowed to Int to match the field type that bind
          // widened on the way in.
          _tmpContentVersion = _stmt.getLong(_columnIndexOfContentVersion).toInt()
          val _tmpLang: String
          _tmpLang = _stmt.getText(_columnIndexOfLang)
          // Only detailJson can be NULL here; the isNull check turns a stored NULL into a Kotlin
          // null and keeps real text as it is.
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpFetchedAtEpoch: Long
          _tmpFetchedAtEpoch = _stmt.getLong(_columnIndexOfFetchedAtEpoch)
          // Arguments are positional and must follow ContentCacheRow's constructor parameter
          // order; if that class's fields are reordered, this call must be changed to match.
          _item = ContentCacheRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpTags,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpContentVersion,_tmpLang,_tmpDetailJson,_tmpFetchedAtEpoch)
          _result.add(_item)
        }
        // The lambda's last expression is its result, which createFlow emits as the next list.
        _result
      } finally {
        // Closing in finally frees the prepared statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this slug and emits again after any change to content_cache,
   * including changes to other rows, so collectors may see the same value repeated.
   */
  public override fun observeBySlug(slug: String): Flow<ContentCacheRow?> {
    val _sql: String = "SELECT * FROM content_cache WHERE slug = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("content_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slug)
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfLang: Int = getColumnIndexOrThrow(_stmt, "lang")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfFetchedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpoch")
        val _result: ContentCacheRow?
        if (_stmt.step()) {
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
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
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
          val _tmpContentVersion: Int
          _tmpContentVersion = _stmt.getLong(_columnIndexOfContentVersion).toInt()
          val _tmpLang: String
          _tmpLang = _stmt.getText(_columnIndexOfLang)
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpFetchedAtEpoch: Long
          _tmpFetchedAtEpoch = _stmt.getLong(_columnIndexOfFetchedAtEpoch)
          _result = ContentCacheRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpTags,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpContentVersion,_tmpLang,_tmpDetailJson,_tmpFetchedAtEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no WHERE, ORDER BY or LIMIT, so each emission holds the whole table in whatever order
   * SQLite returns.
   */
  public override fun observeAll(): Flow<List<ContentCacheRow>> {
    val _sql: String = "SELECT * FROM content_cache"
    return createFlow(__db, false, arrayOf("content_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfLang: Int = getColumnIndexOrThrow(_stmt, "lang")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfFetchedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpoch")
        val _result: MutableList<ContentCacheRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContentCacheRow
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
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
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
          val _tmpContentVersion: Int
          _tmpContentVersion = _stmt.getLong(_columnIndexOfContentVersion).toInt()
          val _tmpLang: String
          _tmpLang = _stmt.getText(_columnIndexOfLang)
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpFetchedAtEpoch: Long
          _tmpFetchedAtEpoch = _stmt.getLong(_columnIndexOfFetchedAtEpoch)
          _item = ContentCacheRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpTags,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpContentVersion,_tmpLang,_tmpDetailJson,_tmpFetchedAtEpoch)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read on a read-only connection with no transaction; it gives the current row or
   * null and does not track later changes.
   */
  public override suspend fun bySlug(slug: String): ContentCacheRow? {
    val _sql: String = "SELECT * FROM content_cache WHERE slug = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slug)
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfLang: Int = getColumnIndexOrThrow(_stmt, "lang")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfFetchedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpoch")
        val _result: ContentCacheRow?
        if (_stmt.step()) {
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
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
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
          val _tmpContentVersion: Int
          _tmpContentVersion = _stmt.getLong(_columnIndexOfContentVersion).toInt()
          val _tmpLang: String
          _tmpLang = _stmt.getText(_columnIndexOfLang)
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpFetchedAtEpoch: Long
          _tmpFetchedAtEpoch = _stmt.getLong(_columnIndexOfFetchedAtEpoch)
          _result = ContentCacheRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpTags,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpContentVersion,_tmpLang,_tmpDetailJson,_tmpFetchedAtEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders depends on the list: three
   * slugs give "IN (?,?,?)". Results follow table order, not list order; a slug given twice still
   * returns its row once, and unknown slugs are left out.
   */
  public override suspend fun bySlugs(slugs: List<String>): List<ContentCacheRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM content_cache WHERE slug IN (")
    val _inputSize: Int = slugs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each slug is bound in list order to placeholders 1 through n, matching the count
        // appendPlaceholders wrote.
        var _argIndex: Int = 1
        for (_item: String in slugs) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfPublishedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpoch")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfLang: Int = getColumnIndexOrThrow(_stmt, "lang")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfFetchedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpoch")
        val _result: MutableList<ContentCacheRow> = mutableListOf()
        // Named _item_1 so it does not clash with the loop variable _item used for binding above.
        while (_stmt.step()) {
          val _item_1: ContentCacheRow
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
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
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
          val _tmpContentVersion: Int
          _tmpContentVersion = _stmt.getLong(_columnIndexOfContentVersion).toInt()
          val _tmpLang: String
          _tmpLang = _stmt.getText(_columnIndexOfLang)
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpFetchedAtEpoch: Long
          _tmpFetchedAtEpoch = _stmt.getLong(_columnIndexOfFetchedAtEpoch)
          _item_1 = ContentCacheRow(_tmpSlug,_tmpContentId,_tmpCol,_tmpEventType,_tmpTitle,_tmpSummary,_tmpCoins,_tmpTags,_tmpGate,_tmpSourceName,_tmpSourceUrl,_tmpCoverUrl,_tmpImageUrl,_tmpPublishedAt,_tmpPublishedAtEpoch,_tmpContentVersion,_tmpLang,_tmpDetailJson,_tmpFetchedAtEpoch)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always returns exactly one row, so step() is true and an empty table yields 0 from
   * the column itself.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM content_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a long and narrowed to Int for the return type.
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
   * Builds an IN list with one placeholder per slug, as bySlugs does, and runs the delete in a
   * write transaction; slugs with no row are ignored.
   */
  public override suspend fun deleteSlugs(slugs: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM content_cache WHERE slug IN (")
    val _inputSize: Int = slugs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in slugs) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so one step runs the statement and its result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Keeps only the newest `keep` rows among the given comma-separated columns (all rows when empty).
  public override suspend fun pruneWithin(cols: String, keep: Int) {
    // Worked example: cols "news", keep 2, news rows published at epochs 30, 20 and 10. The
    // subquery keeps the slugs at 30 and 20, and the outer filter deletes only the news row at 10;
    // rows in other cols are left alone because the outer WHERE uses the same column filter. keep
    // 0 makes the subquery empty and deletes every matching row. When rows share a
    // publishedAtEpoch at the cutoff, which one survives is not fixed.
    val _sql: String = """
        |DELETE FROM content_cache
        |            WHERE (? = '' OR instr(',' || ? || ',', ',' || col || ',') > 0)
        |              AND slug NOT IN (
        |                SELECT slug FROM content_cache
        |                 WHERE (? = '' OR instr(',' || ? || ',', ',' || col || ',') > 0)
        |                 ORDER BY publishedAtEpoch DESC LIMIT ?)
        """.trimMargin()
    // Runs as a write transaction, so the subquery and the delete see the same snapshot, and
    // observers are invalidated once it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // cols fills four placeholders (empty test and match in the outer WHERE, then the same
        // pair in the subquery), and keep goes last, into the subquery's LIMIT.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cols)
        _argIndex = 2
        _stmt.bindText(_argIndex, cols)
        _argIndex = 3
        _stmt.bindText(_argIndex, cols)
        _argIndex = 4
        _stmt.bindText(_argIndex, cols)
        _argIndex = 5
        _stmt.bindLong(_argIndex, keep.toLong())
        // One step runs the DELETE; no rows are returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to text, integer or nullable text,
     * so Room needs no type converters for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
