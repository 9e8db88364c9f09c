package xyz.belrolor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * Local cache row for one content feed item, keyed by slug.
 */
@Entity(
    tableName = "content_cache",
    indices = [
        Index(value = ["col", "publishedAtEpoch"]),
    ],
)
/**
 * Row per slug, the primary key. coins and tags hold comma-separated lists whose whole entries the
 * DAO matches; fetchedAtEpoch defaults to when the row object is built.
 */
data class ContentCacheRow(
    @PrimaryKey val slug: String,
    val contentId: Long,
    val col: String,
    val eventType: String,
    val title: String,
    val summary: String,
    val coins: String,
    val tags: String = "",
    val gate: String,
    val sourceName: String,
    val sourceUrl: String,
    val coverUrl: String = "",
    val imageUrl: String = "",
    val publishedAt: String,
    val publishedAtEpoch: Long,
    val contentVersion: Int = 1,
    val lang: String = "",
    /** The cached content detail as JSON, null until it has been stored. */
    val detailJson: String? = null,
    val fetchedAtEpoch: Long = Clock.System.now().toEpochMilliseconds(),
)
