/*
 * Holds one content item as decoded serialized data, mapping snake_case keys onto Kotlin property
 * names and filling in defaults wherever the input leaves fields out.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug and col lack defaults, so decoding fails when any of them is missing; every other
 * property falls back to its default, so a missing gate becomes "L0" and a missing correction
 * stays null.
 */
@Serializable
data class ContentDetail(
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
    val blocks: List<Block> = emptyList(),
    val html: String = "",
    @SerialName("source_refs") val sourceRefs: List<SourceRef> = emptyList(),
    val status: String = "live",
    val lang: String = "zh",
    val correction: Correction? = null,
)
