/*
 * Wraps a decoded OpsBanner list with the server_time and data_as_of string fields.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to an empty list or empty strings.
 */
@Serializable
data class BannerPage(
    val data: List<OpsBanner> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("data_as_of") val dataAsOf: String = "",
)
