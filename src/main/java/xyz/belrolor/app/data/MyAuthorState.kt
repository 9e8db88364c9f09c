package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The member's author state: author already, or the latest application. */
@Serializable
data class MyAuthorState(
    @SerialName("is_author") val isAuthor: Boolean = false,
    val application: AuthorApplicationRow? = null,
    val author: AuthorItemRow? = null,
)
