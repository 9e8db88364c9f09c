package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of Flash items:
 *   { data: ContentItem[], next_cursor: string, has_more: bool,
 *     server_time: string, data_as_of: string }
 * Every field is optional and falls back to an empty value.
 */
@Serializable
data class FlashPage(
    @SerialName("data")
    val data: List<ContentItem> = emptyList(),

    @SerialName("next_cursor")
    val nextCursor: String = "",

    @SerialName("has_more")
    val hasMore: Boolean = false,

    @SerialName("server_time")
    val serverTime: String = "",

    @SerialName("data_as_of")
    val dataAsOf: String = "",
)
