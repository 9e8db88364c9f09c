/*
 * Reads and writes the bookmark table through Room. The Flow methods emit again whenever the table
 * changes, while the suspend methods answer once. Only upsert and delete write, and both act on a
 * single row keyed by slug.
 */
package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Bookmarks. */
@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmark ORDER BY savedAtEpoch DESC")
    fun observeAll(): Flow<List<BookmarkRow>>

    @Query("SELECT slug FROM bookmark")
    fun observeSlugs(): Flow<List<String>>

    @Query("SELECT EXISTS(SELECT 1 FROM bookmark WHERE slug = :slug)")
    fun observeBookmarked(slug: String): Flow<Boolean>

    /**
     * Runs the same query as observeBookmarked, but returns one answer instead of a stream.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM bookmark WHERE slug = :slug)")
    suspend fun contains(slug: String): Boolean

    @Query("SELECT COUNT(*) FROM bookmark")
    suspend fun count(): Int

    /** Items saved at or after [since]. */
    @Query("SELECT COUNT(*) FROM bookmark WHERE savedAtEpoch >= :since")
    fun observeCountSavedSince(since: Long): Flow<Int>

    /**
     * Saving a slug that already exists replaces that row rather than adding a second one.
     */
    @Upsert
    suspend fun upsert(row: BookmarkRow)

    @Query("DELETE FROM bookmark WHERE slug = :slug")
    suspend fun delete(slug: String)
}
