/*
 * Room access to the read_mark table: mark upserts one row, three queries stream slugs, epochs or
 * whole rows as flows that re-emit when the table changes, count returns the row total, and prune
 * trims older rows.
 */
package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadDao {
    @Upsert
    suspend fun mark(row: ReadRow)

    /**
     * No ORDER BY here, so the slug order is unspecified.
     */
    @Query("SELECT slug FROM read_mark")
    fun observeSlugs(): Flow<List<String>>

    @Query("SELECT readAtEpoch FROM read_mark ORDER BY readAtEpoch DESC")
    fun observeEpochs(): Flow<List<Long>>

    @Query("SELECT * FROM read_mark ORDER BY readAtEpoch DESC")
    fun observeRows(): Flow<List<ReadRow>>

    @Query("SELECT COUNT(*) FROM read_mark")
    suspend fun count(): Int

    /** Cap local read history: keeps only the [keep] most recently read rows. */
    @Query(
        """DELETE FROM read_mark WHERE slug NOT IN (
             SELECT slug FROM read_mark ORDER BY readAtEpoch DESC LIMIT :keep)""",
    )
    suspend fun prune(keep: Int)
}
