/*
 * Serializable model of one series and its content items.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as zero, empty string or empty list.
 */
@Serializable
data class SeriesDetail(
    val id: Long = 0L,
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
    val items: List<ContentItem> = emptyList(),
)
