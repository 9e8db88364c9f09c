package xyz.belrolor.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxDao {

    /**
     * Overwrites a row with the same primary key, including its seen flag.
     */
    @Upsert
    suspend fun upsert(row: InboxRow)

    @Query("SELECT COUNT(*) FROM push_inbox WHERE seen = 0")
    fun observeUnread(): Flow<Int>

    @Query("SELECT COUNT(*) FROM push_inbox")
    suspend fun count(): Int

    @Query("UPDATE push_inbox SET seen = 1 WHERE slug = :slug")
    suspend fun markSeen(slug: String)

    @Query("UPDATE push_inbox SET seen = 1 WHERE seen = 0")
    suspend fun markAllSeen()

    @Query("SELECT * FROM push_inbox ORDER BY receivedAtEpoch DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<InboxRow>>

    /** 清理到上限之外的最旧记录。 */
    @Query(
        "DELETE FROM push_inbox WHERE slug NOT IN " +
            "(SELECT slug FROM push_inbox ORDER BY receivedAtEpoch DESC LIMIT :keep)",
    )
    /**
     * Keeps the newest rows by receive time; keep = 0 deletes every row.
     */
    suspend fun prune(keep: Int)
}
