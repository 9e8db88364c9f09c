package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ContentDao {
    /** Live local page for one column, newest first. */
    @Query(
        "SELECT * FROM content_cache " +
            "WHERE col = :col " +
            "AND (:coin = '' OR ',' || coins || ',' LIKE '%,' || :coin || ',%') " +
            "AND (:type = '' OR eventType = :type) " +
            "AND (:tag = '' OR ',' || tags || ',' LIKE '%,' || :tag || ',%') " +
            "AND (:notTag = '' OR ',' || tags || ',' NOT LIKE '%,' || :notTag || ',%') " +
            "AND (:anyOfTypes = '' OR eventType IN (SELECT value FROM json_each(:anyOfTypes))) " +
            "AND (:lang = '' OR lang = :lang) " +
            "ORDER BY publishedAtEpoch DESC LIMIT :limit",
    )
    /**
     * An empty string turns each filter off. Coin and tag match whole comma-separated entries, so
     * "ETH" matches "BTC,ETH" but not "WETH". anyOfTypes is a JSON array string such as ["a","b"],
     * read through json_each.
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

    /** Every cached row, newest first. */
    @Query("SELECT * FROM content_cache ORDER BY publishedAtEpoch DESC")
    fun observeAll(): Flow<List<ContentCacheRow>>

    /** Rows for the given slugs. */
    @Query("SELECT * FROM content_cache WHERE slug IN (:slugs)")
    suspend fun bySlugs(slugs: List<String>): List<ContentCacheRow>

    /** Hard-delete rows by slug. */
    @Query("DELETE FROM content_cache WHERE slug IN (:slugs)")
    suspend fun deleteSlugs(slugs: List<String>)

    /** Cap a column to the newest :keep rows. */
    @Query(
        "DELETE FROM content_cache WHERE col = :cols AND slug NOT IN " +
            "(SELECT slug FROM content_cache WHERE col = :cols ORDER BY publishedAtEpoch DESC LIMIT :keep)",
    )
    /**
     * Deletes all but the keep newest rows of column cols; other columns are untouched.
     */
    suspend fun pruneWithin(cols: String, keep: Int)

    @Query("SELECT COUNT(*) FROM content_cache")
    suspend fun count(): Int
}
