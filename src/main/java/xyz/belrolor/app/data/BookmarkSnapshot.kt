package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** Stored snapshot of a bookmarked article. */
@Serializable
data class BookmarkSnapshot(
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
    val coverUrl: String,
    val imageUrl: String = "",
    val publishedAt: String,
    val savedAtEpoch: Long,
)
