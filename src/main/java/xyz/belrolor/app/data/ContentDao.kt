package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ContentDao {
    /** Live local page for one column, newest first. */
    @Query(
        """SELECT * FROM content_cache
            WHERE (:col = '' OR instr(',' || :col || ',', ',' || col || ',') > 0)
              AND (:coin = '' OR instr(',' || coins || ',', ',' || :coin || ',') > 0)
              AND (:type = '' OR eventType = :type)
              AND (:anyOfTypes = '' OR instr(',' || :anyOfTypes || ',', ',' || eventType || ',') > 0)
              AND (:tag = '' OR instr(',' || tags || ',', ',' || :tag || ',') > 0)
              AND (:notTag = '' OR instr(',' || tags || ',', ',' || :notTag || ',') = 0)
              AND (:lang = '' OR lang = :lang OR (:lang = 'zh' AND lang = ''))
            ORDER BY publishedAtEpoch DESC LIMIT :limit""",
    )
    /**
     * An empty string turns each filter off. Coin and tag match whole comma-separated entries, so
     * "ETH" matches "BTC,ETH" but not "WETH". col and anyOfTypes are comma lists such as "news,deep";
     * lang "zh" also admits rows stored without a lang.
     */
    fun observeByColumn(col: String, coin: String, type: String, limit: Int, tag: String = "", notTag: String = "", anyOfTypes: String = "", lang: String = ""): Flow<List<ContentCacheRow>>

    /**
     * A row with an existing slug is overwritten in full, including detailJson.
     */
    @Upsert
    suspend fun upsert(row: ContentCacheRow)

    @Upsert
    suspend fun upsertAll(rows: List<ContentCacheRow>)

    @Query("SELECT * FROM content_cache WHERE slug = :slug LIMIT 1")
    suspend fun bySlug(slug: String): ContentCacheRow?

    /** Reactive single row by slug. */
    @Query("SELECT * FROM content_cache WHERE slug = :slug LIMIT 1")
    fun observeBySlug(slug: String): Flow<ContentCacheRow?>

    /** Every cached row, in no fixed order. */
    @Query("SELECT * FROM content_cache")
    fun observeAll(): Flow<List<ContentCacheRow>>

    /** Rows for the given slugs. */
    @Query("SELECT * FROM content_cache WHERE slug IN (:slugs)")
    suspend fun bySlugs(slugs: List<String>): List<ContentCacheRow>

    /** Hard-delete rows by slug. */
    @Query("DELETE FROM content_cache WHERE slug IN (:slugs)")
    suspend fun deleteSlugs(slugs: List<String>)

    /** Cap the listed columns to the newest :keep rows. */
    @Query(
        """DELETE FROM content_cache
            WHERE (:cols = '' OR instr(',' || :cols || ',', ',' || col || ',') > 0)
              AND slug NOT IN (
                SELECT slug FROM content_cache
                 WHERE (:cols = '' OR instr(',' || :cols || ',', ',' || col || ',') > 0)
                 ORDER BY publishedAtEpoch DESC LIMIT :keep)""",
    )
    /**
     * Deletes all but the keep newest rows of the comma list cols (every column when cols is
     * empty); other columns are untouched.
     */
    suspend fun pruneWithin(cols: String, keep: Int)

    @Query("SELECT COUNT(*) FROM content_cache")
    suspend fun count(): Int
}
