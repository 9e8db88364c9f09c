/*
 * Describes one author entry decoded from serialized data with kotlinx.serialization.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults: empty strings, or zero for articleCount.
 */
@Serializable
data class AuthorItemRow(
    val id: String = "",
    val kind: String = "",
    val name: String = "",
    val bio: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    @SerialName("article_count") val articleCount: Long = 0,
)
