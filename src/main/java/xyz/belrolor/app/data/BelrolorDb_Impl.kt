/*
 * Defines the Room database behind four tables: content_cache, push_inbox, bookmark and read_mark.
 * When Room opens the database it asks createOpenDelegate for a delegate that reports schema
 * version 8. That delegate creates the tables on a fresh database, drops them when Room rebuilds,
 * and checks the live schema against the expected TableInfo descriptions. The same four table
 * names are handed to the invalidation tracker and to clearAllTables, so observers and bulk clears
 * cover the same set. Each DAO is built lazily around this database instance and then reused.
 */
package xyz.belrolor.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class BelrolorDb_Impl : BelrolorDb() {
  /**
   * Kotlin's default lazy is synchronized, so each DAO holder here builds at most one instance per
   * database even when several threads call the accessor together. The instance keeps a reference
   * to this database for its queries.
   */
  private val _contentDao: Lazy<ContentDao> = lazy {
    ContentDao_Impl(this)
  }

  private val _inboxDao: Lazy<InboxDao> = lazy {
    InboxDao_Impl(this)
  }

  private val _bookmarkDao: Lazy<BookmarkDao> = lazy {
    BookmarkDao_Impl(this)
  }

  private val _readDao: Lazy<ReadDao> = lazy {
    ReadDao_Impl(this)
  }

  /**
   * Version 8 and the first identity hash must agree with the hash written into room_master_table
   * in createAllTables. Room compares the stored hash on open, so changing any table below without
   * changing these values makes an existing database look mismatched.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "96ca7be715dac6ace879b4e2fa08a553", "036b74200c68c0a3decc40fa973d60b7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // slug is the sole primary key, and detailJson is the only column that may be NULL. Every
        // column, type and nullability here must equal the TableInfo built for content_cache in
        // onValidateSchema, or opening fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_cache` (`slug` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `col` TEXT NOT NULL, `eventType` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `coins` TEXT NOT NULL, `tags` TEXT NOT NULL, `gate` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `coverUrl` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `publishedAtEpoch` INTEGER NOT NULL, `contentVersion` INTEGER NOT NULL, `lang` TEXT NOT NULL, `detailJson` TEXT, `fetchedAtEpoch` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
        // A composite index on (col, publishedAtEpoch) lets SQLite use one index when a query
        // fixes col and then filters or orders on publishedAtEpoch. It also serves lookups on col
        // alone, but not lookups on publishedAtEpoch alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_content_cache_col_publishedAtEpoch` ON `content_cache` (`col`, `publishedAtEpoch`)")
        // seen is stored as a non-null INTEGER because SQLite has no separate boolean type. Both
        // it and receivedAtEpoch get their own single-column index below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `push_inbox` (`slug` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `col` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `gate` TEXT NOT NULL, `coins` TEXT NOT NULL, `publishedAtEpoch` INTEGER NOT NULL, `receivedAtEpoch` INTEGER NOT NULL, `seen` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_push_inbox_seen` ON `push_inbox` (`seen`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_push_inbox_receivedAtEpoch` ON `push_inbox` (`receivedAtEpoch`)")
        // bookmark copies the display columns of content_cache but leaves out tags,
        // contentVersion, lang, detailJson and fetchedAtEpoch, and adds savedAtEpoch. There are no
        // foreign keys, so a bookmark row stays intact when the matching cache row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmark` (`slug` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `col` TEXT NOT NULL, `eventType` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `coins` TEXT NOT NULL, `gate` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `coverUrl` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `publishedAtEpoch` INTEGER NOT NULL, `savedAtEpoch` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bookmark_savedAtEpoch` ON `bookmark` (`savedAtEpoch`)")
        // read_mark holds only a slug and a timestamp, with no link to content_cache. Because slug
        // is the primary key, each slug has at most one read mark.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `read_mark` (`slug` TEXT NOT NULL, `readAtEpoch` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_read_mark_readAtEpoch` ON `read_mark` (`readAtEpoch`)")
        // room_master_table is created here but never dropped by dropAllTables, so the stored
        // identity hash survives a rebuild of the entity tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one row. Running this again overwrites
        // the stored hash instead of adding a duplicate row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '96ca7be715dac6ace879b4e2fa08a553')")
      }

      // Only the four entity tables are dropped. IF EXISTS keeps the call from failing on a
      // database where some of them were never created.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `content_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `push_inbox`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmark`")
        connection.execSQL("DROP TABLE IF EXISTS `read_mark`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection, so writes to the four tracked tables
        // can notify observers registered through the tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migrations run. This schema declares no FTS tables,
        // which is consistent with the empty shadow-table map in createInvalidationTracker.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: content_cache, push_inbox, bookmark, then read_mark.
      // For each one it builds the expected TableInfo, reads the live one from the connection and
      // compares them with equals. The first mismatch returns failure with a message naming the
      // table and its row class, followed by the Expected and Found dumps, and later tables are
      // not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsContentCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, the SQL type, notNull, the primary-key position, the default
        // value (null) and the origin flag. A position of 1 marks slug as the first and only key
        // column, and 0 marks every other column as not part of the key.
        _columnsContentCache.put("slug", TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("col", TableInfo.Column("col", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("coins", TableInfo.Column("coins", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("gate", TableInfo.Column("gate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("sourceName", TableInfo.Column("sourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("publishedAt", TableInfo.Column("publishedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("publishedAtEpoch", TableInfo.Column("publishedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("contentVersion", TableInfo.Column("contentVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("lang", TableInfo.Column("lang", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false only here, matching the missing NOT NULL on detailJson in the CREATE
        // TABLE. Flipping one side without the other makes validation fail with the Expected and
        // Found dumps.
        _columnsContentCache.put("detailJson", TableInfo.Column("detailJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("fetchedAtEpoch", TableInfo.Column("fetchedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty foreign-key set matches the absence of REFERENCES clauses in the DDL. Adding a
        // foreign key to the table requires adding it here too.
        val _foreignKeysContentCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentCache: MutableSet<TableInfo.Index> = mutableSetOf()
        // This must mirror the CREATE INDEX for content_cache: the same name, non-unique, the same
        // column order, and ascending on both columns. A reordered column list compares unequal.
        _indicesContentCache.add(TableInfo.Index("index_content_cache_col_publishedAtEpoch", false, listOf("col", "publishedAtEpoch"), listOf("ASC", "ASC")))
        val _infoContentCache: TableInfo = TableInfo("content_cache", _columnsContentCache, _foreignKeysContentCache, _indicesContentCache)
        // read inspects the table's actual columns, foreign keys and indices on this connection. A
        // missing table yields a TableInfo that fails the comparison.
        val _existingContentCache: TableInfo = read(connection, "content_cache")
        if (!_infoContentCache.equals(_existingContentCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |content_cache(xyz.belrolor.app.data.ContentCacheRow).
              | Expected:
              |""".trimMargin() + _infoContentCache + """
              |
              | Found:
              |""".trimMargin() + _existingContentCache)
        }
        // push_inbox is checked the same way, with its two single-column indices expected as
        // separate entries.
        val _columnsPushInbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPushInbox.put("slug", TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("col", TableInfo.Column("col", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("gate", TableInfo.Column("gate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("coins", TableInfo.Column("coins", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("publishedAtEpoch", TableInfo.Column("publishedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("receivedAtEpoch", TableInfo.Column("receivedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushInbox.put("seen", TableInfo.Column("seen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPushInbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPushInbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPushInbox.add(TableInfo.Index("index_push_inbox_seen", false, listOf("seen"), listOf("ASC")))
        _indicesPushInbox.add(TableInfo.Index("index_push_inbox_receivedAtEpoch", false, listOf("receivedAtEpoch"), listOf("ASC")))
        val _infoPushInbox: TableInfo = TableInfo("push_inbox", _columnsPushInbox, _foreignKeysPushInbox, _indicesPushInbox)
        val _existingPushInbox: TableInfo = read(connection, "push_inbox")
        if (!_infoPushInbox.equals(_existingPushInbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |push_inbox(xyz.belrolor.app.data.InboxRow).
              | Expected:
              |""".trimMargin() + _infoPushInbox + """
              |
              | Found:
              |""".trimMargin() + _existingPushInbox)
        }
        // bookmark is checked against its fifteen columns and its savedAtEpoch index.
        val _columnsBookmark: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmark.put("slug", TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("contentId", TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("col", TableInfo.Column("col", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("coins", TableInfo.Column("coins", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("gate", TableInfo.Column("gate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("sourceName", TableInfo.Column("sourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("publishedAt", TableInfo.Column("publishedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("publishedAtEpoch", TableInfo.Column("publishedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmark.put("savedAtEpoch", TableInfo.Column("savedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmark: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookmark: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBookmark.add(TableInfo.Index("index_bookmark_savedAtEpoch", false, listOf("savedAtEpoch"), listOf("ASC")))
        val _infoBookmark: TableInfo = TableInfo("bookmark", _columnsBookmark, _foreignKeysBookmark, _indicesBookmark)
        val _existingBookmark: TableInfo = read(connection, "bookmark")
        if (!_infoBookmark.equals(_existingBookmark)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |bookmark(xyz.belrolor.app.data.BookmarkRow).
              | Expected:
              |""".trimMargin() + _infoBookmark + """
              |
              | Found:
              |""".trimMargin() + _existingBookmark)
        }
        // read_mark has two columns and one index, and slug is again the key at position 1.
        val _columnsReadMark: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadMark.put("slug", TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadMark.put("readAtEpoch", TableInfo.Column("readAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadMark: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadMark: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReadMark.add(TableInfo.Index("index_read_mark_readAtEpoch", false, listOf("readAtEpoch"), listOf("ASC")))
        val _infoReadMark: TableInfo = TableInfo("read_mark", _columnsReadMark, _foreignKeysReadMark, _indicesReadMark)
        val _existingReadMark: TableInfo = read(connection, "read_mark")
        if (!_infoReadMark.equals(_existingReadMark)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |read_mark(xyz.belrolor.app.data.ReadRow).
              | Expected:
              |""".trimMargin() + _infoReadMark + """
              |
              | Found:
              |""".trimMargin() + _existingReadMark)
        }
        // This is reached only when all four tables matched, so the message is null.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The map is empty because no FTS tables exist whose shadow tables would need mapping to a
    // parent.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // The map is empty because no views are declared, so no view depends on these tables.
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only these four names can be observed. A table left off this list would change without
    // notifying any observer.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "content_cache", "push_inbox", "bookmark", "read_mark")
  }

  public override fun clearAllTables() {
    // The false argument tells Room no table uses foreign keys, consistent with the empty
    // foreign-key sets in validation. The same four tables are cleared that the tracker watches.
    super.performClear(false, "content_cache", "push_inbox", "bookmark", "read_mark")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room uses this
   * map to require those converters when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContentDao::class, ContentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InboxDao::class, InboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookmarkDao::class, BookmarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReadDao::class, ReadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are produced. Moving an older database to version 8 depends on
   * Migration objects passed to the builder or a destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same ContentDao instance, created on the first call.
   */
  public override fun contentDao(): ContentDao = _contentDao.value

  public override fun inboxDao(): InboxDao = _inboxDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  public override fun readDao(): ReadDao = _readDao.value
}
