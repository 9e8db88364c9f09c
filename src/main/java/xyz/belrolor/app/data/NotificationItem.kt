/*
 * Models one notification read from JSON through kotlinx.serialization.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: Long = 0,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val slug: String = "",
    @SerialName("content_version") val contentVersion: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    val read: Boolean = false,
)
