/*
 * Decoded market metric; every field has a default, so absent JSON keys yield empty strings or a
 * null change.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarketMetric(
    val key: String = "",
    val label: String = "",
    val display: String = "",
    val change: Double? = null,
    @SerialName("change_display") val changeDisplay: String = "",
)
