package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────
//  系列
// ─────────────────────────────────────────────

@Serializable
data class Series(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
)
