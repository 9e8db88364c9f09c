/*
 * Describes one content item as a kotlinx.serialization data class; every field except id, slug
 * and col has a default, so decoding accepts records that leave the other keys out.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One content item; multi-word fields are serialized with snake_case keys.
 */
@Serializable
data class ContentItem(
    val id: Long,
    val slug: String,
    val col: String,
    @SerialName("event_type") val eventType: String = "other",
    val title: String = "",
    val summary: String = "",
    val coins: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val gate: String = "L0",
    @SerialName("content_version") val contentVersion: Int = 1,
    @SerialName("source_name") val sourceName: String = "",
    @SerialName("source_url") val sourceUrl: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("author_id") val authorId: String = "",
    @SerialName("published_at") val publishedAt: String = "",
    val tier: Int = NO_TIER,
    val match: List<String> = emptyList(),
) {
    companion object {
        /**
         * Default for tier, so a record with no tier key decodes to this sentinel rather than
         * failing.
         */
        const val NO_TIER = -1
    }
}
