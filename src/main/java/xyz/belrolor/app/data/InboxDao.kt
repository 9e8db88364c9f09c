package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxDao {

    /**
     * REPLACE overwrites a row with the same primary key, including its seen flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: InboxRow)

    @Query("SELECT COUNT(*) FROM inbox_item WHERE seen = 0")
    fun observeUnread(): Flow<Int>

    @Query("SELECT COUNT(*) FROM inbox_item")
    suspend fun count(): Int

    @Query("UPDATE inbox_item SET seen = 1 WHERE slug = :slug")
    suspend fun markSeen(slug: String)

    @Query("UPDATE inbox_item SET seen = 1")
    suspend fun markAllSeen()

    @Query("SELECT * FROM inbox_item ORDER BY publishedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<InboxRow>>

    /** 清理到上限之外的最旧记录。 */
    @Query(
        "DELETE FROM inbox_item WHERE slug NOT IN " +
            "(SELECT slug FROM inbox_item ORDER BY publishedAt DESC, slug DESC LIMIT :keep)",
    )
    /**
     * slug breaks publishedAt ties so the kept set is deterministic; keep = 0 deletes every row.
     */
    suspend fun prune(keep: Int)
}
