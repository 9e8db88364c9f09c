package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of the member's notifications: { data, next_cursor, has_more }. */
@Serializable
data class NotificationEnvelope(
    val data: List<NotificationItem> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
    @SerialName("has_more") val hasMore: Boolean = false,
)
