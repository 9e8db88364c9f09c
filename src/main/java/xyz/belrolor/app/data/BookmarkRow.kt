package xyz.belrolor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/** A saved piece flattened to a row; the save time defaults to now. */
@Entity(tableName = "bookmark", indices = [Index(value = ["savedAtEpoch"])])
data class BookmarkRow(
    @PrimaryKey val slug: String,
    val contentId: Long,
    val col: String,
    val eventType: String,
    val title: String,
    val summary: String,
    val coins: String,
    val gate: String,
    val sourceName: String,
    val sourceUrl: String,
    val coverUrl: String = "",
    val imageUrl: String = "",
    val publishedAt: String,
    val publishedAtEpoch: Long,
    val savedAtEpoch: Long = Clock.System.now().toEpochMilliseconds(),
)
