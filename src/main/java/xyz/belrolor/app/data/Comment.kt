package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One comment under a piece of content; [mine] marks the signed-in member's own. */
@Serializable
data class Comment(
    val id: Long = 0,
    val author: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
)
