package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of comments: { data, next_cursor, has_more }. */
@Serializable
data class CommentPage(
    val data: List<Comment> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
    @SerialName("has_more") val hasMore: Boolean = false,
)
