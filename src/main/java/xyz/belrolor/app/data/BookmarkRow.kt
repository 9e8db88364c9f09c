package xyz.belrolor.app.data

import kotlin.time.Clock

/** A saved piece flattened to a row; the save time defaults to now. */
data class BookmarkRow(
    val slug: String,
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
